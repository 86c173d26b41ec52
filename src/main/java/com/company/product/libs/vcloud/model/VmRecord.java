/*
 * A vCloud VM with its MOR and the id and name of the vApp that contains it.
 */
package com.company.product.libs.vcloud.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VmRecord {
	/** The VM's URN, e.g. urn:vcloud:vm:<uuid>. */
	private String id;
	private String name;
	private String moref;
	private String containerUuid;
	private String containerName;
}
