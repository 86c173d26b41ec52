/*
 * Base for the disk mount operation components: it injects the ephemeral store, the mount host and
 * the alerter, and turns a uuid into a session or agent context or fails with a localized
 * RtsItemRecoveryServiceException. Subclasses resolve their contexts first and then read a
 * finished disk listing through getPreparedDisks, which hands back a result only once its
 * operation has reached DONE.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.host.DiskMountHost;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** Disk mount sessions and agent sessions are kept in ephemeral data under their uuids. */
public abstract class AbstractDiskMountOperation {
    /**
     * One namespace shared by session and agent contexts, so a uuid of the wrong kind is rejected
     * by the instanceof checks below rather than by the store.
     */
    protected static final String KEY = "ITEM_RECOVERY_SERVICE";

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected DiskMountHost diskMountHost;

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    protected DiskMountSessionContext getContext(String sessionUuid) throws RtsItemRecoveryServiceException {
        // The instanceof pattern is false for null too, so a missing entry and an entry of another
        // type both throw.
        if (ephemeralDataService.get(KEY, sessionUuid) instanceof DiskMountSessionContext context) {
            return context;
        }
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.disk.mount.no.session", sessionUuid));
    }

    protected AgentSessionContext getAgentSessionContext(String agentSessionUuid) throws RtsItemRecoveryServiceException {
        if (ephemeralDataService.get(KEY, agentSessionUuid) instanceof AgentSessionContext context) {
            return context;
        }
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.agent.no.session", agentSessionUuid));
    }

    /** The disks listed by the given operation of the session, once it is done. */
    protected PrepareDisksResponse getPreparedDisks(DiskMountSessionContext context, String operationId) throws RtsItemRecoveryServiceException {
        ItemRecoveryOperation operation;
        // Only the map read is guarded by the lock; the operation's state and result are read
        // afterwards without it.
        synchronized (context.getLOCK()) {
            operation = context.getOperations().get(operationId);
        }
        if (operation == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.operation", operationId));
        }
        // A failed operation rethrows its stored reason as the message.
        if (operation.getState() == FlrConstants.OPERATION_STATE.FAILED) {
            throw new RtsItemRecoveryServiceException(operation.getReason());
        }
        // Any state other than FAILED or DONE counts as still running.
        if (operation.getState() != FlrConstants.OPERATION_STATE.DONE) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.disk.mount.operation.running", operationId));
        }
        // The result is cast to PrepareDisksResponse, which is what DiskMountSessionOpenOperation
        // stores on its listing operation.
        return (PrepareDisksResponse) operation.getResult();
    }
}
