/*
 * Tracks one item-recovery request together with its state, result, reason, hint, progress and
 * found count, held in volatile fields so other threads see the latest writes.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.services.flr.FlrConstants;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.util.UUID;

@Getter
@Setter
@RequiredArgsConstructor
public class ItemRecoveryOperation {
    /**
     * Each instance gets a random UUID at creation; the constructor takes only the request.
     */
    private final String id = UUID.randomUUID().toString();
    private final Request request;
    private volatile FlrConstants.OPERATION_STATE state = FlrConstants.OPERATION_STATE.RUNNING;
    private volatile Result result;
    private volatile String reason;
    private volatile String reasonHint;
    private volatile int progress;
    private volatile int found;
}
