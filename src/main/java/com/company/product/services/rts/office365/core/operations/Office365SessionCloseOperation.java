/*
 * Closes an Office 365 session. Under the session lock it checks for running operations, sets the
 * stop flag on every operation and removes the session from the ephemeral store. Callers waiting
 * in the list-result operation see the flag and end their wait.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

@Component
public class Office365SessionCloseOperation extends AbstractOffice365Operation {

    /**
     * A session with a running operation is closed only when forced; its operations are then told to stop.
     */
    public void run(CloseRequest request) throws ItemRecoveryServiceException {
        Office365SessionContext context = getContext(request.getSessionUuid());
        synchronized (context.getLOCK()) {
            for (ItemRecoveryOperation operation : context.getOperations().values()) {
                // One running operation is enough to refuse a close without force. The check
                // finishes before anything changes, so a refused close leaves the session intact.
                if (operation.getState() == FlrConstants.OPERATION_STATE.RUNNING && !request.isForce()) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.session.busy"));
                }
            }
            // Stop is set on every operation, finished ones included; only the request flag
            // changes, and no running thread is interrupted here.
            context.getOperations().values().forEach(o -> o.getRequest().setStop(true));
            // After removal, later lookups of this session id fail in getContext.
            ephemeralDataService.remove(KEY, context.getUuid());
        }
    }
}
