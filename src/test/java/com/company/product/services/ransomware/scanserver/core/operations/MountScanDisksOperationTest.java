/*
 * Checks the scan server's disk mount flow for one savepoint against a fake disk layout. The test
 * persists a backup object, inserts a savepoint row with native SQL, and creates folders under the
 * rts.disks.root path named by the savepoint uuid. It also registers an agent session in the
 * ephemeral data service. It then mounts the disks, asks which disks each scan type covers, and
 * closes the mount session. Finally it checks that the agent folder is empty and that an unknown
 * session id is refused.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.TestContext;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MountScanDisksOperationTest {
	@TempDir
	Path dir;

	@Test
	void disksOfASavepointAreMountedScannedPerTypeAndUnmounted() throws Exception {
		MountScanDisksOperation operation = TestContext.bean(MountScanDisksOperation.class);
		SessionFactory sessionFactory = TestContext.bean(SessionFactory.class);
		BackupObject backupObject = new BackupObject();
		backupObject.setName("vm1");
		backupObject.setHvType(CommonConstants.HvType.VMWARE);
		String savepointUuid = UUID.randomUUID().toString();
		// Range 0..999999; this is the row id of the savepoint and goes into the "SAVEPOINT:" vid
		// of the mount request.
		long savepointId = System.nanoTime() % 1000000;
		TestContext.bean(GenericResolver.class).write(() -> {
			sessionFactory.getCurrentSession().persist(backupObject);
			// The native insert sets only the three listed columns. It links the savepoint to the
			// backup object's id, which the persist just above sets within the same write.
			sessionFactory.getCurrentSession().createNativeMutationQuery("insert into savepoint (id, uuid, backupObjectSavepointId) values (:id, :uuid, :bo)")
					.setParameter("id", savepointId).setParameter("uuid", savepointUuid).setParameter("bo", backupObject.getId()).executeUpdate();
		});
		// The property points at the temporary disks folder; the layout below it is <savepoint
		// uuid>/<disk>/<partition>.
		System.setProperty("rts.disks.root", dir.resolve("disks").toString());
		Path disks = dir.resolve("disks").resolve(savepointUuid);
		// Three partitions on two disks: disk1 has a Windows folder and a data folder, disk2 a
		// Program Files folder.
		Files.createDirectories(disks.resolve("disk1/part1/Windows"));
		Files.createDirectories(disks.resolve("disk1/part2/data"));
		Files.createDirectories(disks.resolve("disk2/part1/Program Files"));
		Path agentFolder = Files.createDirectories(dir.resolve("agent"));
		AgentSessionContext agent = new AgentSessionContext(new HostInfo().setHost("localhost").setAgentFolder(agentFolder.toString()), false);
		// The session is stored under "ITEM_RECOVERY_SERVICE" with the agent's uuid, the same uuid
		// that is sent below as agentSessionUuid.
		TestContext.bean(EphemeralDataService.class).put("ITEM_RECOVERY_SERVICE", agent.getUuid(), null, agent);

		MountDiskResponse mounted = operation.processMountDisks(new MountDiskRequest().setAgentSessionUuid(agent.getUuid()).setBackupObject(backupObject)
				.setSavepointVid("SAVEPOINT:" + savepointId).setSourceVid("BACKUP:" + backupObject.getId()));
		assertFalse(mounted.isFailed());
		// One volume for each partition folder, three in all.
		assertEquals(3, mounted.getVolumes().size());
		// QUICK must pick only disk2, while DEEP returns one entry for each of the three volumes.
		assertEquals(Set.of("disk2"), Set.copyOf(operation.getDisksToScan(agent.getUuid(), mounted, CommonConstants.ANTIVIRUS_SCAN_TYPE.QUICK).values()));
		assertEquals(3, operation.getDisksToScan(agent.getUuid(), mounted, CommonConstants.ANTIVIRUS_SCAN_TYPE.DEEP).size());

		// Closing with both flags false must leave nothing in the agent folder.
		operation.closeDiskMountSession(mounted.getDiskMountSessionUuid(), false, false);
		try (var left = Files.list(agentFolder)) {
			assertEquals(0, left.count());
		}
		// An unknown session id must throw ScanServerServiceException.
		assertThrows(ScanServerServiceException.class, () -> operation.closeDiskMountSession("no-such-session", true, false));
	}
}
