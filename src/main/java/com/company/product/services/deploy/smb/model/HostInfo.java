/*
 * Host address, login and agent folder, returned by AgentService.install and passed to later
 * calls.
 */
package com.company.product.services.deploy.smb.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HostInfo {
	private String host;
	private String username;
	private String password;
	private String agentFolder;
}
