/*
 * Opens an Office 365 session for a savepoint. It resolves the savepoint, stores a new session
 * context for the current user and starts an open operation that checks that backup data exists.
 * The open operation's id is kept on the context and returned with the session id, so callers can
 * poll the check. A failure thrown by start removes the session again.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365SessionOpenOperation extends AbstractOffice365Operation {

    @Autowired
    private SavepointService savepointService;

    public OpenResponse run(OpenRequest request) throws ItemRecoveryServiceException {
        Savepoint savepoint;
        try {
            // Lookup errors are wrapped; a null result is reported separately below as not found.
            savepoint = savepointService.getById(request.getSpId());
        } catch (Exception e) {
            throw new ItemRecoveryServiceException(e);
        }
        if (savepoint == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.savepoint.not.found", request.getSpId()));
        }
        String spUuid = savepoint.getUuid();
        Office365SessionContext context =
                new Office365SessionContext(spUuid, BasicAccountInfo.create().getUserId(), DatetimeUtils.getCurrentDatetime());
        // Stored before start, because start registers the operation in this context and later
        // calls find the session by its id.
        ephemeralDataService.put(KEY, context.getUuid(), context.getUserId(), context);
        // OLR support selects the OlrOpenRequest subtype; both kinds carry the savepoint uuid.
        FlrOpenRequest openRequest = request.isOlrSupport() ? new OlrOpenRequest(spUuid) : new FlrOpenRequest(spUuid);
        try {
            context.setOpenOperationId(start(context, openRequest, op -> {
                // The existence check runs inside the operation, so with an async open request the
                // caller gets the ids first and learns of missing data by polling.
                if (!backupReader.exists(spUuid)) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.backup.data", spUuid));
                }
                return new Result();
            }).getId());
        } catch (ItemRecoveryServiceException e) {
            // Only a failure thrown by start reaches here; the half-opened session is removed so
            // no unused context stays in the store.
            ephemeralDataService.remove(KEY, context.getUuid());
            throw e;
        }
        return new OpenResponse(context.getUuid(), context.getOpenOperationId());
    }
}
