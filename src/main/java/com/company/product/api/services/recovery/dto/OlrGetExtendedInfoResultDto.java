/*
 * Result that wraps one OlrExtendedInfoDto.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OlrGetExtendedInfoResultDto {
    private final OlrExtendedInfoDto info;
}
