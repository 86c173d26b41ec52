/*
 * The session uuid and operation id returned when a session opens.
 */
package com.company.product.services.flr.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OpenResponse {
    private final String sessionUuid;
    private final String operationId;
}
