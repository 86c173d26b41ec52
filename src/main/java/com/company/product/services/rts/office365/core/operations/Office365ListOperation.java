/*
 * Starts an operation that lists one path of the session's savepoint, recursively only in
 * RECURSIVE list mode. It returns the id so the listing can be fetched later through the
 * list-result operation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

@Component
public class Office365ListOperation extends AbstractOffice365Operation {

    public String run(ListPathRequest request) throws ItemRecoveryServiceException {
        Office365SessionContext context = getContext(request.getUuid());
        // The false flag marks a plain listing, where search passes true; the result is built only
        // after the reader returns.
        return start(context, request, op -> new FlrSessionListResult(request.getPath(), false,
                backupReader.list(context.getSpUuid(), request.getPath(), request.getListMode() == FlrConstants.LIST_MODE.RECURSIVE))).getId();
    }
}
