/*
 * Support snapshot of one tenant: its identifier and event counts keyed by severity name.
 */
package com.company.product.services.event.core.model;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class EventSupportData {
    private final String tenantIdentifier;
    private final Map<String, Long> eventCountsBySeverity;
}
