/*
 * Contract that reports the UUID strings of the tenants it counts as connected.
 */
package com.company.product.services.msp.msp.socket;

import java.util.Collection;

public interface RemoteTenantConnectionInfoService {
    Collection<String> getConnectedTenantUuids();
}
