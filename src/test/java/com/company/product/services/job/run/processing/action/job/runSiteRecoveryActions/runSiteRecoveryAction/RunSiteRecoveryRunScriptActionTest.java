package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails.TARGET_TYPE;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse.STATE;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr19;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunSiteRecoveryRunScriptActionTest {
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards; scripts, marker
	 * files and the SSH host key all live here.
	 */
	@TempDir
	Path dir;

	/**
	 * port and password are passed as null for THIS_SERVER. failEvent is an out parameter that is
	 * written only when the response carries a fail event, so a caller reusing the array must
	 * clear it itself.
	 */
	private STATE[] run(TARGET_TYPE type, String script, Integer port, String password, Class<?>[] failEvent) throws Exception {
		Job job = new Job();
		job.setName("SR");
		job.setType(Job.TYPE.SITE_RECOVERY);
		job.setStatus(Job.STATUS.OK);
		job.setJobOptions(new JobOptions());
		gr.write(() -> TestContext.bean(SessionFactory.class).getCurrentSession().persist(job));
		SiteRecoveryRunScriptActionDetails details = new SiteRecoveryRunScriptActionDetails();
		details.setTargetType(type);
		details.setTargetIpHostname("127.0.0.1");
		details.setSshPort(port);
		details.setUsername("tester");
		details.setPassword(password);
		details.setScriptPath(script);
		SiteRecoveryAction action = new SiteRecoveryAction();
		action.setName("script");
		action.setJob(job);
		action.setSiteRecoveryRunScriptActionDetails(details);
		// The request gets a supplier that always returns false and a callback that ignores its
		// argument.
		var response = TestContext.bean(RunSiteRecoveryRunScriptAction.class).run(new RunSiteRecoveryActionRequest(action, () -> false, p -> {}));
		// A null fail event leaves failEvent[0] as it was.
		if (response.getFailEvent() != null) {
			failEvent[0] = response.getFailEvent().getClass();
		}
		return new STATE[] {response.getState()};
	}

	private Path script(String name, String body) throws Exception {
		Path file = dir.resolve(name);
		// The body follows a /bin/sh shebang and ends with a newline; the file is marked
		// executable so it can be run by its path.
		Files.writeString(file, "#!/bin/sh\n" + body + "\n");
		file.toFile().setExecutable(true);
		return file;
	}

	@Test
	void aScriptOnThisServerSucceedsOnlyWithExitCodeZero() throws Exception {
		Path marker = dir.resolve("local.txt");
		Class<?>[] event = new Class<?>[1];
		// The marker path is single-quoted so the shell keeps it as one word. The file existing
		// afterwards shows the script really ran, not only that the action reported success.
		assertEquals(STATE.SUCCEEDED, run(TARGET_TYPE.THIS_SERVER, script("ok.sh", "echo done > '" + marker + "'").toString(), null, null, event)[0]);
		assertTrue(Files.exists(marker));
		// A non-zero exit, here 5, must give FAILED with an AlarmSr19 fail event.
		assertEquals(STATE.FAILED, run(TARGET_TYPE.THIS_SERVER, script("bad.sh", "exit 5").toString(), null, null, event)[0]);
		assertEquals(AlarmSr19.class, event[0]);
	}

	@Test
	void aQuotedProgramPathWithSpacesStaysOneArgumentInAWindowsGuest() {
		// The quoted path "C:\Program Files\Tool\tool.exe" must remain a single argv element, with
		// "-x" and "1" as separate elements after it. The marker "m1" goes into a set command
		// placed before the program.
		assertArrayEquals(new String[] {"cmd.exe", "/d", "/v:off", "/c", "set", "NAKIVO_RUN_SCRIPT=m1&", "C:\\Program Files\\Tool\\tool.exe", "-x", "1"},
				RunScriptCommandLine.toWindowsGuestCommand("\"C:\\Program Files\\Tool\\tool.exe\" -x 1", "m1").argv());
	}

	@Test
	void aScriptOverSshRunsWithTheRightPasswordAndFailsOnExitCodeOrWrongPassword() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; getPort returns the bound port once the server
		// has started.
		sshd.setPort(0);
		// An RSA host key is generated into the temporary directory.
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser"));
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// Key exchange is built from every built-in Diffie-Hellman factory through
		// ServerBuilder.DH2KEX; the signature, MAC and cipher lists copy every built-in value.
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(new ArrayList<>(BuiltinSignatures.VALUES));
		sshd.setMacFactories(new ArrayList<>(BuiltinMacs.VALUES));
		sshd.setCipherFactories(new ArrayList<>(BuiltinCiphers.VALUES));
		// Only user "tester" with password "secret" is accepted; run always sends "tester".
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		// Commands run as local processes, so script paths in the temporary directory are valid on
		// the server side.
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		try {
			int port = sshd.getPort();
			Path marker = dir.resolve("remote.txt");
			Class<?>[] event = new Class<?>[1];
			assertEquals(STATE.SUCCEEDED, run(TARGET_TYPE.REMOTE_LINUX_SERVER, script("r.sh", "echo done > '" + marker + "'").toString(), port, "secret", event)[0]);
			assertTrue(Files.exists(marker));
			assertEquals(STATE.FAILED, run(TARGET_TYPE.REMOTE_LINUX_SERVER, script("r4.sh", "exit 4").toString(), port, "secret", event)[0]);
			assertEquals(AlarmSr19.class, event[0]);
			// The event is cleared and the marker deleted so the wrong-password check below cannot
			// pass on leftovers from the earlier runs.
			event[0] = null;
			Files.delete(marker);
			// This is the same script as the first SSH run; with a rejected password it must fail
			// and must not recreate the marker.
			assertEquals(STATE.FAILED, run(TARGET_TYPE.REMOTE_LINUX_SERVER, script("r.sh", "echo done > '" + marker + "'").toString(), port, "wrong", event)[0]);
			assertEquals(AlarmSr19.class, event[0]);
			assertTrue(Files.notExists(marker));
		} finally {
			// Stopping in finally frees the port even when an assertion fails; true asks for an
			// immediate stop.
			sshd.stop(true);
		}
	}
}
