/*
 * Password login, used for SSH password authentication of any credentials that are not key-based.
 */
package com.company.product.services.deploy.core.dto;

import lombok.Getter;

@Getter
public class UsernamePasswordCredentials extends EntranceCredentials {
	private final String password;

	public UsernamePasswordCredentials(String username, String password) {
		super(username);
		this.password = password;
	}
}
