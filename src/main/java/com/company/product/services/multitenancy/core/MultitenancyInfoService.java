/*
 * Keeps the current tenant per thread in a ThreadLocal and reads the local tenant list from JVM
 * system properties. getTenantIdentifier maps an unset thread value to the master id, and
 * isMasterTenant and getTenantInfo build on that. The EvenIfEmpty accessors expose the raw value,
 * null included.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.services.multitenancy.util.TenantInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MultitenancyInfoService {
	/** Identifier of the master tenant; a thread without a tenant context acts for it. */
	private static final String MASTER_TENANT = "0";
	private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

	public static String getTenantIdentifierEvenIfEmpty() {
		return TENANT.get();
	}

	public static void setTenantIdentifierEvenIfEmpty(String tenantIdentifier) {
		TENANT.set(tenantIdentifier);
	}

	public static String getTenantIdentifier() {
		String tid = TENANT.get();
		return tid == null ? MASTER_TENANT : tid;
	}

	public static boolean isMasterTenant() {
		return isMasterTenant(getTenantIdentifier());
	}

	public static boolean isMasterTenant(String tenantIdentifier) {
		return MASTER_TENANT.equals(tenantIdentifier);
	}

	public static boolean isMultitenancyModeEnabled() {
		return Boolean.getBoolean("multitenancy.enabled");
	}

	/** Local tenants from the setting multitenancy.tenants ("id:name,id:name"), by identifier. */
	public Map<String, TenantInfo> getTenants() {
		Map<String, TenantInfo> tenants = new LinkedHashMap<>();
		// This reads a system property. When it is unset, splitting the empty string yields one
		// blank item, which is skipped, so the map comes back empty.
		for (String item : System.getProperty("multitenancy.tenants", "").split(",")) {
			if (!item.isBlank()) {
				String[] parts = item.trim().split(":", 2);
				// Splits only at the first colon, so "t1:Sales:EU" names tenant t1 "Sales:EU". An
				// item without a colon uses its id as its name. A repeated id keeps its last name
				// but its first position.
				tenants.put(parts[0], new TenantInfo(parts[0], parts.length > 1 ? parts[1] : parts[0]));
			}
		}
		return tenants;
	}

	public Map<String, TenantInfo> getEnabledLocalTenantsWithMaster() {
		Map<String, TenantInfo> tenants = new LinkedHashMap<>();
		tenants.put(MASTER_TENANT, new TenantInfo(MASTER_TENANT, "Master"));
		// Master is inserted first, so a configured tenant "0" replaces the master's name but
		// keeps the first position.
		tenants.putAll(getTenants());
		return tenants;
	}

	public TenantInfo getTenantInfo() {
		// A tenant absent from both lists gets a TenantInfo whose name is its identifier.
		return getEnabledLocalTenantsWithMaster().getOrDefault(getTenantIdentifier(), new TenantInfo(getTenantIdentifier(), getTenantIdentifier()));
	}
}
