/*
 * Immutable wrapper of extended information as string-to-string properties.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Map;

@Getter
@AllArgsConstructor
public class OlrExtendedInfoDto {
    private final Map<String, String> properties;
}
