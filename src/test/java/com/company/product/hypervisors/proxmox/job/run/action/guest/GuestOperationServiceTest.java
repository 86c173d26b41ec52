/*
 * Exercises the guest operation service bean against a VM saved in the database: running programs
 * and reading their exit code and output, uploading and downloading text and binary files, and
 * creating and deleting folders. The assertions look for the results in a local folder keyed by
 * host id and VM id, where uploaded files and created folders are expected to appear.
 */
package com.company.product.hypervisors.proxmox.job.run.action.guest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.guest.call.GuestProgramExecutionResponse;
import com.company.product.services.core.dao.GenericResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GuestOperationServiceTest {
	private final GuestOperationService service = TestContext.bean("ProxmoxGuestOperationService", GuestOperationService.class);
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);

	/**
	 * Host and VM are saved in one write block, the host first because the VM refers to it; each
	 * test passes its own VM id so their guest folders stay apart.
	 */
	private VirtualMachine guest(int vmId) throws Exception {
		ProxmoxHost host = new ProxmoxHost();
		host.setApiHostId("pve1");
		host.setAddress("127.0.0.1");
		host.setPort(8006);
		host.setUsername("root@pam");
		host.setPassword("pw");
		VirtualMachine vm = new VirtualMachine();
		vm.setName("guest" + vmId);
		vm.setVmId(vmId);
		vm.setHost(host);
		gr.write(() -> {
			gr.save(host);
			gr.save(vm);
		});
		return vm;
	}

	private Path guestRoot(int vmId) {
		// The root is the guest-root system property if set, otherwise proxmox-guests under the
		// JVM temp folder; then host id and VM id follow, for example
		// <tmp>/proxmox-guests/pve1/9101.
		return Path.of(System.getProperty("proxmox.guest.root", System.getProperty("java.io.tmpdir") + "/proxmox-guests"), "pve1", String.valueOf(vmId));
	}

	@Test
	void programOutputExitCodeFilesAndFoldersGoThroughTheGuestAgent() throws Exception {
		VirtualMachine vm = guest(9101);
		GuestProgramExecutionResponse response = service.startProgramInGuestAndGetOutput(vm, null,
				new String[] {"/bin/sh", "-c", "echo ok; echo warn >&2; exit 3"}, null);
		// A nonzero exit code comes back in the response instead of being thrown.
		assertEquals(3, response.getExitCode());
		// The output holds stdout, then the platform line separator, then stderr, each keeping its
		// own trailing newline.
		assertEquals("ok\n" + System.lineSeparator() + "warn\n", response.getOutput());
		assertEquals(0, service.runProgramInGuest(vm, new String[] {"/bin/true"}, null, null));

		service.uploadFile(vm, null, new ByteArrayInputStream("héllo guest".getBytes(StandardCharsets.UTF_8)), "in file.txt");
		assertEquals("héllo guest", service.downloadFile(vm, null, "in file.txt"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The returned count is in bytes: é takes two bytes in UTF-8, so these 11 characters give
		// 12.
		assertEquals("héllo guest".getBytes(StandardCharsets.UTF_8).length, service.downloadFileToOutputStream(vm, null, "in file.txt", out));
		assertEquals("héllo guest", out.toString(StandardCharsets.UTF_8));
		byte[] binary = {0x7f, 'E', 'L', 'F', (byte) 0xff, (byte) 0xc3, 0x28, 0};
		service.uploadFile(vm, null, new ByteArrayInputStream(binary), "tool.bin");
		// Read straight from disk because downloadFile returns a String; this way the exact bytes
		// are compared.
		assertArrayEquals(binary, Files.readAllBytes(guestRoot(9101).resolve("tool.bin")));
		// The arguments travel as one string, and the relative path ends up under the guest root.
		assertEquals(0, service.startProgramInGuest(vm, null, "/bin/mkdir", "-p made/sub", null));
		assertTrue(Files.isDirectory(guestRoot(9101).resolve("made/sub")));

		Path folder = guestRoot(9101).resolve("a/b");
		// Missing parents are created as well, since "a" does not exist before this call.
		service.createFolder(vm, null, folder.toString());
		assertTrue(Files.isDirectory(folder));
		// Deleting "a" also removes its subfolder "b".
		service.deleteFolder(vm, null, guestRoot(9101).resolve("a").toString());
		assertFalse(Files.exists(folder.getParent()));
	}

	@Test
	void aProgramThatDoesNotExistFailsTheRun() throws Exception {
		VirtualMachine vm = guest(9102);
		// A program that cannot be started ends in an IOException rather than in an exit code.
		assertThrows(IOException.class, () -> service.runProgramInGuest(vm, new String[] {"/no/such/program"}, "m1", null));
	}
}
