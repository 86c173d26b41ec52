/*
 * Mutable bean of licence support details, filled by LicensingService.getSupportData with the
 * tenant, the serial and two flags.
 */
package com.company.product.services.licensing.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SupportData {
    private String tenantIdentifier;
    private String licenseSerial;
    private boolean licensed;
    private boolean maintenanceHasEnded;
}
