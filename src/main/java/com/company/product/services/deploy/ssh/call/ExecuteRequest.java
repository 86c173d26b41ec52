/*
 * Describes one command to run over an open SSH connection, with the charset for its text and a
 * stop listener. The Builder keeps the connection, charset and listener between commands, so one
 * builder can turn out a request per command through build. Between commands, reset drops only the
 * listener.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.StopListener;

import java.nio.charset.Charset;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ExecuteRequest {
	private final Connection connection;
	private final Charset charset;
	private final StopListener stopListener;
	private final String command;

	public static class Builder {
		private Connection connection;
		private Charset charset;
		private StopListener stopListener;

		public Builder setConnection(Connection connection) {
			this.connection = connection;
			return this;
		}

		public Builder setCharset(Charset charset) {
			this.charset = charset;
			return this;
		}

		public Builder setStopListener(StopListener stopListener) {
			this.stopListener = stopListener;
			return this;
		}

		/** Clears the per-command settings; the connection and its configuration stay. */
		public Builder reset() {
			stopListener = null;
			return this;
		}

		/**
		 * Takes the builder's values as they stand, so any field never set comes out null.
		 */
		public ExecuteRequest build(String command) {
			return new ExecuteRequest(connection, charset, stopListener, command);
		}
	}
}
