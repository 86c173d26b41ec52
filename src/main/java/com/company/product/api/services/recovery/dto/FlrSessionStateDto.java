/*
 * Immutable state of a session: its UUID, whether it is running, done or failed, and a reason
 * string.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FlrSessionStateDto {
    private final String sessionUuid;
    private final ApiConstants.RECOVERY_OPERATION_STATE state;
    private final String reason;
}
