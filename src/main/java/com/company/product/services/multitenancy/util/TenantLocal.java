package com.company.product.services.multitenancy.util;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one value per tenant identifier, as ThreadLocal holds one per thread; the no-argument
 * methods act for the current tenant.
 */
public class TenantLocal<T> {
	private final Map<String, T> values = new ConcurrentHashMap<>();

	protected T initialValue() {
		return null;
	}

	public T get() {
		return get(MultitenancyInfoService.getTenantIdentifier());
	}

	public T get(String tenantIdentifier) {
		T value = values.get(tenantIdentifier);
		if (value == null) {
			value = initialValue();
			if (value != null) {
				values.put(tenantIdentifier, value);
			}
		}
		return value;
	}

	public void set(String tenantIdentifier, T value) {
		values.put(tenantIdentifier, value);
	}

	public T remove() {
		return remove(MultitenancyInfoService.getTenantIdentifier());
	}

	public T remove(String tenantIdentifier) {
		return values.remove(tenantIdentifier);
	}

	public void removeAll() {
		values.clear();
	}

	/** Runs the closure as system of each tenant holding a value; failures are logged by the closure. */
	public void eachTenantNoException(RunAsClosure closure) {
		for (String tenantIdentifier : new ArrayList<>(values.keySet())) {
			closure.runAsSystemNoException(tenantIdentifier);
		}
	}
}
