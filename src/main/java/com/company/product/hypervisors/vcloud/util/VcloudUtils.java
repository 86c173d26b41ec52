/*
 * Static helpers that connect to vCloud Director with a discovery item's stored credentials, take
 * the uuid out of a URN and turn a vCenter's address and login into a HostInfo.
 */
package com.company.product.hypervisors.vcloud.util;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.IOException;

public class VcloudUtils {
	public static VcloudService createVcloudService(VcloudDiscoveryItem di) throws IOException {
		return VcloudService.connect(di.getHost(), di.getUsername(), di.getPassword());
	}

	/** The uuid part of a vCloud URN such as urn:vcloud:vm:<uuid>. */
	public static String toMorId(String urn) {
		// Without a colon, lastIndexOf gives -1, so the whole string is returned. For example
		// urn:vcloud:vm:abc gives abc.
		return urn == null ? null : urn.substring(urn.lastIndexOf(':') + 1);
	}

	public static HostInfo toHostInfo(VirtualCenter vc) {
		// The host, username and password are copied through HostInfo's chained setters.
		return new HostInfo().setHost(vc.getHost()).setUsername(vc.getUsername()).setPassword(vc.getPassword());
	}
}
