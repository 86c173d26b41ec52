/*
 * Starts an operation that reads the info map of one path in the session's savepoint and returns
 * the operation id; the map is kept on the operation as an OlrCollectExtendedInfoResult.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

@Component
public class Office365CollectExtendedInfoOperation extends AbstractOffice365Operation {

    public String run(String sessionUuid, String path) throws ItemRecoveryServiceException {
        Office365SessionContext context = getContext(sessionUuid);
        // An IOException from the reader is recorded by execute as the failure reason. It is
        // thrown from here, as ItemRecoveryServiceException, only when the default request runs
        // synchronously.
        return start(context, new Request(), op -> new OlrCollectExtendedInfoResult(backupReader.info(context.getSpUuid(), path))).getId();
    }
}
