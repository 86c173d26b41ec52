/*
 * Runs support bundle generation end to end through the operation bean and checks the stored
 * archive, then drives the storage helpers of SystemStorageInfoDumper directly. saved persists a
 * bundle inside a GenericResolver write, and reloaded reads it back inside a read, so assertions
 * see what the operation stored rather than the caller's object. The first test points the
 * storage, log and hosts folders at a temporary tree through system properties. The second holds
 * the bundle's lock from outside, and the third feeds fake /sys and /proc trees.
 */
package com.company.product.services.support.core.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class GenerateSupportBundleOperationTest {
	private final GenerateSupportBundleOperation operation = TestContext.bean(GenerateSupportBundleOperation.class);
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	private final SessionFactory sessionFactory = TestContext.bean(SessionFactory.class);
	private final LockService lockService = TestContext.bean(LockService.class);

	/**
	 * Both collection targets are set to CURRENT_TENANT. Callers rely on the returned object's
	 * uuid to build lock keys and to reload the row.
	 */
	private SupportBundle saved(String name) throws Exception {
		SupportBundle sb = new SupportBundle();
		sb.setName(name);
		sb.setApiClientInfo("client 1.2");
		sb.setLogCollectionTarget(SupportBundle.LOG_COLLECTION_TARGET.CURRENT_TENANT);
		sb.setSystemInfoCollectionTarget(SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.CURRENT_TENANT);
		gr.write(() -> sessionFactory.getCurrentSession().persist(sb));
		return sb;
	}

	private SupportBundle reloaded(SupportBundle sb) throws Exception {
		SupportBundle[] found = new SupportBundle[1];
		gr.read(() -> found[0] = gr.get(SupportBundle.class, sb.getUuid()));
		return found[0];
	}

	private static Map<String, String> unzip(File zip) throws Exception {
		// Insertion order follows the archive, which lets the test check that metadata.txt is the
		// first entry. A repeated entry name would keep only the last content.
		Map<String, String> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	void bundleHoldsMetadataLogsHostsAndSystemInfo() throws Exception {
		Path dir = Files.createTempDirectory("bundle");
		// These JVM-wide properties must be in place before run. The hunter values are markers
		// that the secrecy check at the end looks for.
		System.setProperty("storage.folder", dir.resolve("storage").toString());
		System.setProperty("product.log.dir", dir.resolve("logs").toString());
		System.setProperty("support.hosts.folder", dir.resolve("hosts").toString());
		System.setProperty("backup.admin.password", "hunter2");
		System.setProperty("service.args", "JAVA_OPTS=-Dsecret=hunter3 SVC_TOKEN=hunter4 -Xmx1g");
		// Both logs, one of them in an archive subfolder, are expected flat at the archive root.
		Files.createDirectories(dir.resolve("logs/0/archive"));
		Files.writeString(dir.resolve("logs/0/product.log"), "started");
		Files.writeString(dir.resolve("logs/0/archive/old.log"), "older");
		// The test only checks for a transporterLogs/ entry whose content names transporter.log,
		// not for the file's own text.
		Files.createDirectories(dir.resolve("hosts/transporters/t1/logs"));
		Files.writeString(dir.resolve("hosts/transporters/t1/logs/transporter.log"), "moved");
		// The archive must name the attachment by the request's name, not the file's, and the file
		// must be gone after the run.
		File attachment = Files.writeString(dir.resolve("upload.tmp"), "screenshot").toFile();
		SupportBundle sb = saved("Bundle one");

		operation.run(new GenerateSupportBundleRequest().setSupportBundle(sb).setAttachment(attachment).setAttachmentName("screen.png"));

		SupportBundle ready = reloaded(sb);
		assertEquals(SupportBundle.STATE.READY, ready.getState());
		// The recorded size must equal the archive's length in bytes.
		File zip = dir.resolve("storage/support-data").resolve(ready.getFilename()).toFile();
		assertEquals(zip.length(), ready.getSize());
		assertFalse(attachment.exists());
		Map<String, String> entries = unzip(zip);
		assertEquals("metadata.txt", entries.keySet().iterator().next());
		assertTrue(entries.get("metadata.txt").contains(sb.getUuid()) && entries.get("metadata.txt").contains("Bundle one"));
		assertEquals("started", entries.get("product.log"));
		assertEquals("older", entries.get("old.log"));
		assertEquals("client 1.2", entries.get("state/apiClientInfo.txt"));
		assertEquals("screenshot", entries.get("attachments/screen.png"));
		assertTrue(entries.entrySet().stream().anyMatch(e -> e.getKey().startsWith("transporterLogs/") && e.getValue().contains("transporter.log")), entries.keySet().toString());
		assertTrue(entries.get("state/threadDump.txt").contains("main"));
		String info = entries.get("state/systemInfo.txt");
		assertTrue(info.contains(">cat /proc/partitions: ") && info.contains(">disk activity"), info);
		// No secret marker may appear, whether it was set as a property or inside service.args.
		// The failure message prints only the offending lines.
		assertFalse(info.contains("hunter2") || info.contains("hunter3") || info.contains("hunter4"), info.lines().filter(l -> l.contains("hunter")).toList().toString());
		assertTrue(info.contains("-Xmx1g"));
		assertTrue(info.contains("backup.admin.password = <redacted>"));
	}

	@Test
	void generationHeldByAnotherIsRefused() throws Exception {
		SupportBundle sb = saved("Locked");
		sb.setSystemInfoCollectionTarget(SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.NONE);
		// The key must be the one the operation uses, supportBundle: followed by the uuid, or the
		// runs below would not be refused.
		LockResult held = lockService.lockExclusively("supportBundle:" + sb.getUuid(), "other run", LockingConstants.LOCK_REASON.CREATE);
		try {
			// With skipOnLockFail, the refused run returns quietly and the bundle stays NEW.
			operation.run(new GenerateSupportBundleRequest().setSupportBundle(sb).setSkipOnLockFail(true));
			assertEquals(SupportBundle.STATE.NEW, reloaded(sb).getState());
			// Without it, the run throws and the bundle is stored as FAILED with exactly one
			// error.
			assertThrows(SupportServiceException.class, () -> operation.run(new GenerateSupportBundleRequest().setSupportBundle(sb)));
			SupportBundle failed = reloaded(sb);
			assertEquals(SupportBundle.STATE.FAILED, failed.getState());
			assertEquals(1, failed.getErrors().size());
		} finally {
			lockService.unlock(held);
		}
		// the lock of the refused runs was never theirs, so the holder's lock stays until it is released
		lockService.unlock(lockService.lockExclusively("supportBundle:" + sb.getUuid(), "next", LockingConstants.LOCK_REASON.CREATE));
	}

	@Test
	void storageProbeReadsTheTreeAndRatesDiskActivity() throws Exception {
		Path sys = Files.createTempDirectory("sys");
		Path proc = Files.createTempDirectory("proc");
		Files.createDirectories(sys.resolve("block/sda/queue"));
		Files.createDirectories(sys.resolve("block/sda/holders/dm-0"));
		Files.createDirectories(sys.resolve("block/loop0"));
		Files.writeString(sys.resolve("block/sda/size"), "2097152\n");
		Files.writeString(sys.resolve("block/sda/queue/rotational"), "0\n");
		Files.writeString(sys.resolve("block/sda/queue/scheduler"), "  \n");
		Files.writeString(proc.resolve("diskstats"), "   8       0 sda 10 0 20 5 4 0 8 2 1 7 9\n   7 0 loop0 1 2\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both samples read the same unchanged diskstats file, so every rate for sda comes out as
		// zero.
		SystemStorageInfoDumper.dumpLinux(new PrintStream(out, true, StandardCharsets.UTF_8), sys, proc, 5);
		String text = out.toString(StandardCharsets.UTF_8);
		// Size is counted in 512-byte sectors: 2097152 x 512 = 1073741824 bytes, shown as 1.0 GiB.
		// The blank scheduler file adds nothing to the line.
		assertTrue(text.contains("sda: size=1073741824 (1.0 GiB), rotational=0, holders=dm-0\n"), text);
		assertFalse(text.contains("loop0:"), text);
		// No mdstat file exists in the fake proc tree, which yields <unavailable>.
		assertTrue(text.contains(">cat /proc/mdstat: <unavailable>"), text);
		assertTrue(text.contains("sda: r/s=0.0 w/s=0.0"), text);

		// Rows are keyed by their third field in input order. The row with too few fields is
		// skipped.
		Map<String, long[]> before = SystemStorageInfoDumper.parseDiskstats("8 0 sda 0 0 0 0 0 0 0 0 5 0 0\n8 16 sdb 9 0 0 0 0 0 0 0 0 0 0\nshort row");
		assertEquals(List.of("sda", "sdb"), List.copyOf(before.keySet()));
		Map<String, long[]> after = SystemStorageInfoDumper.parseDiskstats(
				"8 0 sda 300 0 6144 600 0 0 0 0 1 1500 4500\n8 16 sdb 3 0 0 0 0 0 0 0 0 0 0");
		// Over 3000 ms for sda: 300 reads give 100.0 r/s, and 6144 sectors x 512 bytes = 3 MiB
		// gives 1.00 rMB/s. 600 ms over 300 reads gives 2.00 ms await, 1500 busy ms gives 50.0
		// util%, and 4500 weighted ms gives 1.50 avg_queue. in_flight is the later value, 1. The
		// sdb read count falls from 9 to 3, so sdb is reported as reset, and sdc, absent from both
		// samples, gets no line.
		String rates = SystemStorageInfoDumper.formatDiskActivity(before, after, List.of("sda", "sdb", "sdc"), 3000);
		assertEquals("sda: r/s=100.0 w/s=0.0 rMB/s=1.00 wMB/s=0.00 r_await_ms=2.00 w_await_ms=0.00 util%=50.0 avg_queue=1.50 in_flight=1"
				+ "\nsdb: <counters reset or wrapped between samples>\n", rates);
		assertNotNull(SystemStorageInfoDumper.parseDiskstats(null));

		// A non-zero exit is appended after the output as <exit code N>, following an empty line.
		assertEquals("hi\n\n<exit code 3>", SystemStorageInfoDumper.runProcess(List.of("sh", "-c", "echo hi; exit 3"), 5000));
		assertEquals("<timed out after 200 ms>", SystemStorageInfoDumper.runProcess(List.of("sleep", "5"), 200));
	}
}
