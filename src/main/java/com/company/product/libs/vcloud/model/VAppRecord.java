package com.company.product.libs.vcloud.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VAppRecord {
	private String id;
	private String name;
	private String vdcUuid;
	/** True for a vApp that vCloud made by itself around a VM it discovered in vCenter. */
	private boolean autoNature;
}
