/*
 * A logged-in user, known here only by its database id.
 */
package com.company.product.services.authentication.core.model;

import lombok.Data;

@Data
public class UserInfo {
	private Long id;
}
