/*
 * Builds account descriptions from the tenant of the current thread and, for createCurrent, its
 * logged-in user.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

/** Account a task runs for: the system account or the current user, within the current tenant. */
public class BasicAccountInfo extends AccountInfo {
	/**
	 * userId stays null; the tenant is whatever MultitenancyInfoService reports for this thread.
	 */
	public static BasicAccountInfo createSystem() {
		BasicAccountInfo info = new BasicAccountInfo();
		info.setTenantIdentifier(MultitenancyInfoService.getTenantIdentifier());
		return info;
	}

	/**
	 * Adds the logged-in user's id, which stays null when no user is set, as inside a
	 * RunAsClosure, where the thread holds the system marker.
	 */
	public static BasicAccountInfo createCurrent() {
		BasicAccountInfo info = createSystem();
		UserInfo user = new AuthenticationInfoService().getLoggedUserInfoCurrent();
		info.setUserId(user == null ? null : user.getId());
		return info;
	}

	/**
	 * Gives the same result as createCurrent.
	 */
	public static BasicAccountInfo create() {
		return createCurrent();
	}
}
