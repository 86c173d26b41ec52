/*
 * An account's user id and tenant; belongsToTenant compares with Objects.equals, so two null
 * tenants match.
 */
package com.company.product.services.authentication.model;

import lombok.Data;

@Data
public class AccountInfo {
	private Long userId;
	private String tenantIdentifier;

	public boolean belongsToTenant(String tenantIdentifier) {
		return java.util.Objects.equals(this.tenantIdentifier, tenantIdentifier);
	}
}
