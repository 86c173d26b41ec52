/*
 * Immutable session UUID and operation id, the same shape as FlrCreateResultDto.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OpenSessionResultDto {
    private final String sessionUuid;
    private final String operationId;
}
