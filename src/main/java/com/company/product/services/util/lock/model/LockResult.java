/*
 * Immutable handle of a granted lock; LockService matches it by identity when unlocking, since
 * equals is not overridden.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LockResult {
    private final String resource;
    private final String owner;
    private final LockingConstants.LOCK_REASON reason;
}
