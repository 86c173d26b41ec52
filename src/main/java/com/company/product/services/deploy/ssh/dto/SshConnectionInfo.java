/*
 * Where and how to reach an SSH target: host, port, credentials and the target operating system,
 * whose enum constant also supplies the charset used for command text.
 */
package com.company.product.services.deploy.ssh.dto;

import com.company.product.services.deploy.core.dto.EntranceCredentials;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SshConnectionInfo {
	private final String host;
	private final int port;
	private final TARGET_OS targetOs;
	private final EntranceCredentials credentials;

	@Getter
	@AllArgsConstructor
	public enum TARGET_OS {
		UBUNTU(StandardCharsets.UTF_8);

		private final Charset charset;
	}
}
