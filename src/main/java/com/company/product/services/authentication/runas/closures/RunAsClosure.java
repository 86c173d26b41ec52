/*
 * Subclasses supply execute; the run methods differ only in the tenant chosen, where null selects
 * the master tenant, and in whether exceptions reach the caller.
 */
package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs execute as the system account of a tenant: the thread's tenant and user are switched for
 * the call and restored afterwards.
 */
public abstract class RunAsClosure {
	private static final Logger logger = LogManager.getLogger(RunAsClosure.class);

	public abstract <T> T execute() throws Exception;

	public <T> T runAsSystem(String tenantIdentifier) throws Exception {
		String previousTenant = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		// enterSystem returns what the thread held before, a user or the system marker, so nested
		// runs restore the outer identity.
		Object previousUser = AuthenticationInfoService.enterSystem();
		MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(tenantIdentifier);
		try {
			return execute();
		} finally {
			// Runs even when execute throws, so the thread never stays in the switched tenant or
			// as system after the call.
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(previousTenant);
			AuthenticationInfoService.leaveSystem(previousUser);
		}
	}

	/**
	 * Any exception is logged and turned into a null result, so a caller cannot tell failure from
	 * a null return.
	 */
	public <T> T runAsSystemNoException(String tenantIdentifier) {
		try {
			return runAsSystem(tenantIdentifier);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Passes null as the tenant, which selects the master tenant.
	 */
	public <T> T runAsMasterSystem() throws Exception {
		return runAsSystem(null);
	}

	public <T> T runAsMasterSystemNoException() {
		return runAsSystemNoException(null);
	}
}
