/*
 * Returns the disk listing of a session's operation once it is done, failing when the session or
 * operation is unknown, the operation failed or it is still running.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;

import org.springframework.stereotype.Component;

@Component
public class DiskMountListResultOperation extends AbstractDiskMountOperation {

    public PrepareDisksResponse run(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        return getPreparedDisks(getContext(sessionUuid), operationId);
    }
}
