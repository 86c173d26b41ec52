package com.company.product.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class NetUtils {
	/** The name of this machine, or null when it cannot be found. */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return null;
		}
	}

	/** True when the address is a loopback address or one of this machine's interfaces. */
	public static boolean isLocalHost(String address) {
		try {
			InetAddress inetAddress = InetAddress.getByName(address);
			return inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()
					|| NetworkInterface.getByInetAddress(inetAddress) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
