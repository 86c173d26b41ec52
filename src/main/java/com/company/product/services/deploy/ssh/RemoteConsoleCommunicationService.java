/*
 * Opens authenticated SSH connections with the ch.ethz.ssh2 library and runs commands on them,
 * returning exit status and combined output. connectToSsh must succeed first; its Connection then
 * travels in each ExecuteRequest, and the caller owns it and closes it. execCmd opens and closes
 * one session per command and polls a stop listener while waiting. timeoutMillis bounds both
 * connecting and key exchange.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.SocketTimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;

public class RemoteConsoleCommunicationService {
	/**
	 * Wait interval in execCmd, so a stop request is noticed within about one second.
	 */
	private static final long POLL_MILLIS = 1000;

	private final Logger logger;
	private final int timeoutMillis;

	/**
	 * The logger receives each command's exit status and output.
	 */
	RemoteConsoleCommunicationService(Logger logger, int timeoutMillis) {
		this.logger = logger;
		this.timeoutMillis = timeoutMillis;
	}

	public Connection connectToSsh(ConnectRequest request) throws SshCommunicationServiceException, IOException {
		SshConnectionInfo info = request.getConnectionInfo();
		Connection connection = new Connection(info.getHost(), info.getPort());
		try {
			// timeoutMillis limits both the TCP connect and the key exchange.
			connection.connect(null, timeoutMillis, timeoutMillis);
		} catch (SocketTimeoutException e) {
			throw new TimeoutException("Timed out connecting to " + info.getHost() + ":" + info.getPort(), e);
		} catch (IOException e) {
			// A timeout wrapped inside another IOException is also reported as TimeoutException,
			// so callers see the same type whether or not it was wrapped.
			if (Utils.getRootCause(e) instanceof SocketTimeoutException) {
				throw new TimeoutException("Timed out connecting to " + info.getHost() + ":" + info.getPort(), e);
			}
			throw new SshCommunicationServiceException("Cannot connect to " + info.getHost() + ":" + info.getPort(), e);
		}
		try {
			authenticate(connection, info.getCredentials());
			return connection;
		} catch (SshCommunicationServiceException | IOException e) {
			// Closes the connection when authentication fails, so none is left open; on success
			// the caller owns it.
			connection.close();
			throw e;
		}
	}

	private void authenticate(Connection connection, EntranceCredentials credentials) throws SshCommunicationServiceException, IOException {
		// Key credentials use publickey; any other kind is taken as password credentials.
		String method = credentials instanceof LinuxPkiCredentials ? "publickey" : "password";
		// Checking the methods the server offers first gives AuthenticationMethodFailed instead of
		// a bad-credentials error when the method is refused.
		if (!connection.isAuthMethodAvailable(credentials.getUsername(), method)) {
			throw new AuthenticationMethodFailed("The SSH server does not accept " + method + " authentication", null);
		}
		boolean authenticated;
		if (credentials instanceof LinuxPkiCredentials pki) {
			authenticated = connection.authenticateWithPublicKey(pki.getUsername(), pki.getPrivateKey().toCharArray(), pki.getPassphrase());
		} else {
			// A credentials subclass other than the two known kinds throws ClassCastException
			// here.
			UsernamePasswordCredentials up = (UsernamePasswordCredentials) credentials;
			authenticated = connection.authenticateWithPassword(up.getUsername(), up.getPassword());
		}
		if (!authenticated) {
			throw new InvalidCredentialsException("Authentication failed for user " + credentials.getUsername(), null);
		}
	}

	/**
	 * The charset comes from the target OS; execCmd uses it both to send the command and to decode
	 * the output.
	 */
	public void configureBuilder(SshConnectionInfo info, ExecuteRequest.Builder builder) {
		builder.setCharset(info.getTargetOs().getCharset());
	}

	public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
		Session session = request.getConnection().openSession();
		try {
			session.execCommand(request.getCommand(), request.getCharset().name());
			// The output is all of stdout followed by stderr, not interleaved; StreamGobbler reads
			// it on its own thread while the loop below waits.
			StreamGobbler out = new StreamGobbler(new SequenceInputStream(session.getStdout(), session.getStderr()));
			int condition;
			do {
				// Checked before each wait, so a stop throws InterruptedException and the finally
				// still closes the session.
				if (request.getStopListener() != null && request.getStopListener().isStopped()) {
					throw new InterruptedException("Stopped while running " + request.getCommand());
				}
				// Returns after at most POLL_MILLIS; the loop ends once the exit status arrives or
				// the channel closes.
				condition = session.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.CLOSED, POLL_MILLIS);
			} while ((condition & (ChannelCondition.EXIT_STATUS | ChannelCondition.CLOSED)) == 0);
			// Blocks until the gobbler reaches the end of both streams.
			String output = IOUtils.toString(out, request.getCharset());
			logger.info("SSH command {} exited with {}: {}", request.getCommand(), session.getExitStatus(), output);
			// getExitStatus can be null when the channel closed without reporting a status.
			return new ExecuteResponse(session.getExitStatus(), output);
		} finally {
			// Closes only the session; the connection stays open for further commands.
			session.close();
		}
	}
}
