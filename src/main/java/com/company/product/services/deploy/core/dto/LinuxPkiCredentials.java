/*
 * Key-based login whose private key text is passed as characters to SSH public-key authentication.
 */
package com.company.product.services.deploy.core.dto;

import lombok.Getter;

@Getter
public class LinuxPkiCredentials extends EntranceCredentials {
	private final String privateKey;
	private final String passphrase;

	/**
	 * The argument order puts the private key before the username.
	 */
	public LinuxPkiCredentials(String privateKey, String username, String passphrase) {
		super(username);
		this.privateKey = privateKey;
		this.passphrase = passphrase;
	}
}
