package com.company.product.services.authentication.core;

import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.springframework.stereotype.Service;

/**
 * Tells who the current thread acts for. A thread runs either for a logged-in user (null outside
 * a user request) or as the system account inside a RunAsClosure.
 */
@Service
public class AuthenticationInfoService {
	private static final Object SYSTEM = new Object();
	private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

	public static Object enterSystem() {
		Object previous = CURRENT.get();
		CURRENT.set(SYSTEM);
		return previous;
	}

	public static void leaveSystem(Object previous) {
		CURRENT.set(previous);
	}

	public static boolean isSystem() {
		return CURRENT.get() == SYSTEM;
	}

	public UserInfo getLoggedUserInfoCurrent() {
		return CURRENT.get() instanceof UserInfo userInfo ? userInfo : null;
	}

	public static String getUserSessionId() {
		return CURRENT.get() instanceof UserInfo userInfo ? String.valueOf(userInfo.getId()) : null;
	}

	public static boolean isCurrentUserMasterTenant() {
		return MultitenancyInfoService.isMasterTenant();
	}
}
