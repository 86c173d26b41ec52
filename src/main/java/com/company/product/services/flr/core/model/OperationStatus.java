/*
 * A fixed snapshot of an operation's id, state, reason, hint, progress and found count.
 */
package com.company.product.services.flr.core.model;

import com.company.product.services.flr.FlrConstants;
import lombok.Getter;

@Getter
public class OperationStatus {
    private final String operationId;
    private final FlrConstants.OPERATION_STATE state;
    private final String reason;
    private final String reasonHint;
    private final int progress;
    private final int found;

    /**
     * Fields are read one by one, so a concurrent update may leave the snapshot mixing older and
     * newer values.
     */
    public OperationStatus(ItemRecoveryOperation operation) {
        operationId = operation.getId();
        state = operation.getState();
        reason = operation.getReason();
        reasonHint = operation.getReasonHint();
        progress = operation.getProgress();
        found = operation.getFound();
    }
}
