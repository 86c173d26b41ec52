/*
 * Looks up the savepoint by id, builds a session context from its uuid and the request, registers
 * one operation as the open operation, and stores the context, owned by the current user, before
 * listing starts. The listing runnable records either the disks as a PrepareDisksResponse with
 * progress 100 and state DONE, or the failure reason with state FAILED. Later calls read that
 * outcome through getPreparedDisks, keyed by the returned session uuid and operation id.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens a session on the virtual disks of a savepoint; its first operation lists the disks, in the background when the
 * request is async. A synchronous open whose listing fails throws the reason and leaves no session.
 */
@Component
public class DiskMountSessionOpenOperation extends AbstractDiskMountOperation {

    @Autowired
    private SavepointService savepointService;

    public OpenResponse run(VirtualMountRequest request) throws RtsItemRecoveryServiceException {
        Savepoint savepoint;
        try {
            // Any exception from the lookup, checked or not, is wrapped.
            savepoint = savepointService.getById(request.getSpId());
        } catch (Exception e) {
            throw new RtsItemRecoveryServiceException(e);
        }
        // A null savepoint is reported as not found, naming the requested id.
        if (savepoint == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.savepoint.not.found", request.getSpId()));
        }
        DiskMountSessionContext context = new DiskMountSessionContext(savepoint.getUuid(), request);
        // The operation's own request carries the async flag of the virtual mount request.
        ItemRecoveryOperation operation = new ItemRecoveryOperation(new Request().setAsync(request.isAsync()));
        context.getOperations().put(operation.getId(), operation);
        context.setOpenOperationId(operation.getId());
        // Stored before listing, so in async mode callers can already poll the session by the
        // returned uuid.
        ephemeralDataService.put(KEY, context.getUuid(), BasicAccountInfo.create().getUserId(), context);
        Runnable listDisks = () -> {
            try {
                // An empty disk list still ends DONE, with an empty array.
                operation.setResult(new PrepareDisksResponse(diskMountHost.listDisks(context.getSpUuid()).toArray(new VirtualMountDisk[0])));
                operation.setProgress(100);
                operation.setState(FlrConstants.OPERATION_STATE.DONE);
            } catch (Throwable t) {
                // Falls back to toString when the throwable has no message, so the stored reason
                // is never null.
                operation.setReason(t.getMessage() == null ? t.toString() : t.getMessage());
                operation.setState(FlrConstants.OPERATION_STATE.FAILED);
            }
        };
        if (request.isAsync()) {
            // Without an executor this runs on the common fork-join pool, and the future is not
            // kept.
            CompletableFuture.runAsync(listDisks);
        } else {
            listDisks.run();
            // Only the synchronous path removes a failed session; an async failure leaves the
            // session stored with a FAILED open operation.
            if (operation.getState() == FlrConstants.OPERATION_STATE.FAILED) {
                ephemeralDataService.remove(KEY, context.getUuid());
                throw new RtsItemRecoveryServiceException(operation.getReason());
            }
        }
        // Returns the session uuid and the open operation id that DiskMountListResultOperation
        // takes.
        return new OpenResponse(context.getUuid(), operation.getId());
    }
}
