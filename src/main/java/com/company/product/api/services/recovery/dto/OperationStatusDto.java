/*
 * Mutable status of an operation: its id, state, reason and hint, plus progress and found counts
 * that default to 0.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OperationStatusDto {
    private String id;
    private ApiConstants.RECOVERY_OPERATION_STATE state;
    private String reason;
    private String reasonHint;
    private int progress;
    private int found;
}
