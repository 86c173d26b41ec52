/*
 * Gathers support data for the current tenant: counts of the Alerter's events that belong to it,
 * grouped by severity.
 */
package com.company.product.services.event.core;

import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;

@Service
public class EventMaintenanceService {
    public EventSupportData collectSupportData() throws EventServiceException {
        try {
            String tenant = MultitenancyInfoService.getTenantIdentifier();
            // Keys are String.valueOf(severity), so a null severity counts under "null"; the
            // TreeMap keeps the keys sorted.
            Map<String, Long> counts = Alerter.getEvents().stream().filter(e -> tenant.equals(e.getTenant()))
                    .collect(Collectors.groupingBy(e -> String.valueOf(e.getSeverity()), TreeMap::new, Collectors.counting()));
            return new EventSupportData(tenant, counts);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }
}
