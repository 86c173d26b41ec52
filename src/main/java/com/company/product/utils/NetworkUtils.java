package com.company.product.utils;

/** Mapping targets that name no inventory item: a special network choice or a skipped adapter. */
public class NetworkUtils {
	public static final String SPECIAL_TARGET_PREFIX = "SPECIAL:";
	public static final String SKIP_NETWORK_ADAPTER = "SKIP_NETWORK_ADAPTER";

	public static boolean isSpecialTarget(String vid) {
		return vid.startsWith(SPECIAL_TARGET_PREFIX);
	}

	public static boolean isSkipNetworkAdapter(String vid) {
		return SKIP_NETWORK_ADAPTER.equals(vid);
	}
}
