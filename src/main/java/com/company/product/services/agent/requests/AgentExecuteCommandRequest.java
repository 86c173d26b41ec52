/*
 * Parameters for running a script through an agent, set with chained setters; timeout stays null
 * unless set, and reuseShellDetection defaults to false.
 */
package com.company.product.services.agent.requests;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.OutputStream;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AgentExecuteCommandRequest {
	private HostInfo hostInfo;
	private String scriptPath;
	private OutputStream outputStream;
	private StopListener stopListener;
	private Integer timeout;
	private boolean reuseShellDetection;
}
