/*
 * Base for support bundle operations: injects the shared services and offers helpers to lock a
 * bundle by uuid, name the lock holder, register a stoppable operation for the bundle and mark it
 * cancelled. ManageSupportBundleOperation takes the lock before touching a bundle and frees it in
 * a finally block.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSupportBundleOperation {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    protected SupportBundleService supportBundleService;
    @Autowired
    protected SupportService supportService;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected OperationService operationService;

    protected LockResult lockExclusively(SupportBundle sb, String owner, LockingConstants.LOCK_REASON reason) throws LockServiceException {
        // The prefix keeps bundle locks apart from other resources in LockService's single map; a
        // second lock on the same uuid fails until the first is unlocked.
        return lockService.lockExclusively("supportBundle:" + sb.getUuid(), owner, reason);
    }

    protected String toLockOwner(String action) {
        // The thread name lets a refused caller see which thread holds the lock.
        return action + " (" + Thread.currentThread().getName() + ")";
    }

    protected Operation registerOperation(SupportBundle sb) {
        // Keyed by uuid, so repeated calls return the same Operation.
        return operationService.register(sb.getUuid());
    }

    protected void cancelSupportBundle(SupportBundle sb) throws Exception {
        supportBundleService.updateState(sb, SupportBundle.STATE.CANCELLED);
    }
}
