/*
 * Reasons an agent operation can fail, carried by AgentServiceException.
 */
package com.company.product.services.agent;

public class AgentServiceConstants {
	public enum REASON {
		ACCESS_DENIED,
		DEPLOYMENT_FAILED,
		COMMAND_FAILED
	}
}
