/*
 * Base for SSH login credentials; RemoteConsoleCommunicationService picks the authentication
 * method by subclass.
 */
package com.company.product.services.deploy.core.dto;

import lombok.Getter;

@Getter
public abstract class EntranceCredentials {
	private final String username;

	protected EntranceCredentials(String username) {
		this.username = username;
	}
}
