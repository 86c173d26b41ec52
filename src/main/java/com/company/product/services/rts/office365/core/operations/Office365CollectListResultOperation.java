/*
 * Second half of the list and search flow. Those operations return an id, and this class looks
 * that operation up in the session, blocks until it leaves RUNNING or is asked to stop, and then
 * hands back its listing.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

@Component
public class Office365CollectListResultOperation extends AbstractOffice365Operation {

    /**
     * Waits for a list or search operation to end and returns its listing.
     */
    public FlrSessionListResult run(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        Office365SessionContext context = getContext(sessionUuid);
        ItemRecoveryOperation operation;
        // Read under the session lock, the same lock start and close use for the map.
        synchronized (context.getLOCK()) {
            operation = context.getOperations().get(operationId);
        }
        if (operation == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.operation", operationId));
        }
        // Polls every 20 ms. A stop flag, as set by session close, ends the wait even while the
        // work is still running.
        while (operation.getState() == FlrConstants.OPERATION_STATE.RUNNING && !operation.getRequest().isStop()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so code further up the stack can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                throw new ItemRecoveryServiceException(e);
            }
        }
        // Any state but DONE fails. FAILED gives the recorded reason, and a wait that ended by
        // stop with no reason gives the localized stopped message.
        if (operation.getState() != FlrConstants.OPERATION_STATE.DONE) {
            throw new ItemRecoveryServiceException(operation.getReason() == null ? Lang.get("services.flr.error.operation.stopped") : operation.getReason());
        }
        // A finished operation of another kind is rejected here, for example a download, whose
        // result is null and so fails the instanceof test.
        if (!(operation.getResult() instanceof FlrSessionListResult result)) {
            throw new ItemRecoveryServiceException(Lang.get("services.olr.wrong.operation.result.type"));
        }
        return result;
    }
}
