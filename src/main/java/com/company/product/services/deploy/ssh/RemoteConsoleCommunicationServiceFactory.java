/*
 * Builds a RemoteConsoleCommunicationService with the given logger and connect timeout in
 * milliseconds.
 */
package com.company.product.services.deploy.ssh;

import com.company.product.services.core.annotations.N;

import org.apache.logging.log4j.Logger;

public class RemoteConsoleCommunicationServiceFactory {
	/**
	 * Thirty seconds, used whenever create is passed a null timeout.
	 */
	private static final int DEFAULT_TIMEOUT_MILLIS = 30 * 1000;

	public static RemoteConsoleCommunicationService create(Logger logger, @N Integer connectTimeoutMillis) {
		return new RemoteConsoleCommunicationService(logger, connectTimeoutMillis != null ? connectTimeoutMillis : DEFAULT_TIMEOUT_MILLIS);
	}
}
