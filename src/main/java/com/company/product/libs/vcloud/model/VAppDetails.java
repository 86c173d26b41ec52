/*
 * Details of a single vApp: its name, the names of its networks and the VMs it contains.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VAppDetails {
	/** The vApp's URN, e.g. urn:vcloud:vapp:<uuid>. */
	private String id;
	private String name;
	/**
	 * Both lists start empty, so when the API omits them callers can still iterate.
	 */
	private List<String> networkNames = new ArrayList<>();
	private List<VmRecord> vms = new ArrayList<>();
}
