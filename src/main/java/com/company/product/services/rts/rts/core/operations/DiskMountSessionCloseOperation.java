/*
 * Closes a disk mount session while holding its lock, so a close waits for a mount in progress on
 * the same session. It unmounts through the agent recorded on the session, sets the stop flag on
 * every operation's request, and removes the session from the ephemeral store.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Unmounts what the session mounted and ends the session, in the background when the request is async. A forced close
 * ends the session even when unmounting fails; otherwise the failure is thrown and the session stays open.
 */
@Component
public class DiskMountSessionCloseOperation extends AbstractDiskMountOperation {

    public void closeSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        // The session is looked up before going async, so an unknown uuid is thrown to the caller
        // in both modes; in async mode later failures only reach the alerter.
        DiskMountSessionContext context = getContext(request.getSessionUuid());
        if (request.isAsync()) {
            CompletableFuture.runAsync(() -> {
                try {
                    close(context, request.isForce());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            close(context, request.isForce());
        }
    }

    private void close(DiskMountSessionContext context, boolean force) throws RtsItemRecoveryServiceException {
        synchronized (context.getLOCK()) {
            // Null means nothing is mounted, so no agent lookup is made.
            if (context.getAgentSessionUuid() != null) {
                try {
                    // A missing agent context also lands in the catch below, as does an unmount
                    // error.
                    diskMountHost.unmount(getAgentSessionContext(context.getAgentSessionUuid()), context.getUuid());
                } catch (Exception e) {
                    if (!force) {
                        throw new RtsItemRecoveryServiceException(e);
                    }
                    alerter.l7warn("services.rts.disk.mount.unmount.failed", context.getUuid(), e.getMessage());
                }
                // Cleared after a successful or forced unmount; a non-forced failure throws before
                // this, so a later close tries the unmount again.
                context.setAgentSessionUuid(null);
            }
            // The operations map is read while holding the lock, as elsewhere.
            context.getOperations().values().forEach(o -> o.getRequest().setStop(true));
            ephemeralDataService.remove(KEY, context.getUuid());
        }
    }
}
