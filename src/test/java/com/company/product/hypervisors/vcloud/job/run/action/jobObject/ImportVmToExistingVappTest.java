/*
 * Checks the action that places recovered VMs into an existing vApp, against an in-memory director
 * whose static state each test seeds with virtual center VMs, target vApps and auto-discovered
 * vApps. Each test builds a recovery job through recovery(), then either drives the action
 * directly through runAndPostRun or queues the job for the real job runners. Afterwards it asserts
 * both the director's state and the inventory VM stored as each job object's target.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.libs.vcloud.service.InMemoryVcloudDirector;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ImportVmToExistingVappTest {
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	/**
	 * JUnit creates a new instance for each test method by default, so every test gets its own
	 * random virtual center and datacenter in the shared static director.
	 */
	private final String vcUuid = UUID.randomUUID().toString();
	private final String vdcUuid = UUID.randomUUID().toString();
	/**
	 * Derived from the UUID, for example "vc-" followed by it, and registered with the same value
	 * through addVcenter.
	 */
	private final String vcHost = "vc-" + vcUuid;

	/** A recovery job into the vApp, one job object per (target name, vCenter MOR) pair, with its run context; a null MOR is left to the recovery. */
	private JobRunContext recovery(InMemoryVcloudDirector.VApp target, String... namesAndMors) throws Exception {
		VcloudDiscoveryItem di = new VcloudDiscoveryItem();
		di.setHost("vcd.local");
		VirtualCenter vc = new VirtualCenter();
		vc.setVcloudUuid(vcUuid);
		vc.setHost(vcHost);
		VirtualDatacenter vdc = new VirtualDatacenter();
		vdc.setUuid(vdcUuid);
		vdc.setVirtualCenter(vc);
		vdc.setDiscoveryItem(di);
		VdcStorageProfile profile = new VdcStorageProfile();
		profile.setUuid("sp-gold");
		Vapp vApp = new Vapp();
		vApp.setUuid(target.uuid);
		vApp.setName(target.name);
		vApp.setDiscoveryItem(di);
		Job job = new Job();
		job.setName("Recover to " + target.name);
		job.setType(Job.TYPE.RECOVERY_VMS);
		job.setHvType(HvType.VCLOUD);
		job.setJobOptions(new JobOptions());
		job.setStatus(Job.STATUS.OK);
		// The recovery state attached here holds the source-vid-to-MOR map. runAndPostRun uses
		// this same context, while queueRun passes only the job, so a run by the job runner never
		// sees the map; that test passes null MORs.
		JobRunContext context = new JobRunContext(job);
		VcloudRecoveryActionState state = new VcloudRecoveryActionState();
		context.addActionState(state);
		gr.write(() -> {
			// The list order keeps each referenced object ahead of the objects that refer to it,
			// for example the virtual center before the datacenter.
			List.of(di, vc, vdc, profile, vApp).forEach(gr::save);
			// The arguments come in pairs, names at even indices and MORs at odd ones: ("web01",
			// "vm-101", "db01", "vm-102") gives two job objects.
			for (int i = 0; i < namesAndMors.length; i += 2) {
				BackupObject backup = new BackupObject();
				backup.setName(namesAndMors[i]);
				backup.setSourceType(BackupObject.SOURCE_TYPE.VM);
				// Every backup carries the same metadata, two NIC networks and one owner pair,
				// which the first test checks after the import.
				backup.setVmMetadata("{\"nicNetworks\":[\"prod-net\",\"lab-net\"],\"metadata\":{\"owner\":\"ops\"}}");
				gr.save(backup);
				JobObject jo = new JobObject();
				jo.setJob(job);
				jo.setSourceVid(InventoryTypeService.toVid(backup));
				jo.setTargetName(namesAndMors[i]);
				jo.setTargetLuVid(InventoryTypeService.toVid(vdc));
				jo.setTargetVappVid(InventoryTypeService.toVid(vApp));
				jo.setTargetStorageVid(InventoryTypeService.toVid(profile));
				job.getObjects().add(jo);
				if (namesAndMors[i + 1] != null) {
					state.getTargetIdentifierMap().put(jo.getSourceVid(), namesAndMors[i + 1]);
				}
			}
			// Job objects are never saved on their own; they are stored through the job, and the
			// ids read from them later come from this save.
			gr.save(job);
		});
		return context;
	}

	/** Runs the action for each job object of the run as the job runner does: run, then postRun on the same instance. */
	private RunJobObjectActionResponse.STATE runAndPostRun(JobRunContext context, JobObject jo) {
		ImportVmToExistingVapp action = TestContext.bean(ImportVmToExistingVapp.BEAN_NAME, ImportVmToExistingVapp.class);
		RunJobObjectActionRequest request = new RunJobObjectActionRequest(new JobObjectRunContext(context, jo));
		RunJobObjectActionResponse response = action.run(request);
		// postRun has to succeed whatever run returned, including the FAILED case.
		assertEquals(RunJobObjectActionResponse.STATE.SUCCEEDED, action.postRun(request).getState());
		// A failed run is accepted only when it is marked as not retryable.
		if (response.getState() == RunJobObjectActionResponse.STATE.FAILED) {
			assertFalse(response.isCanRetry());
		}
		// The state returned is the one from run, not from postRun.
		return response.getState();
	}

	@Test
	void twoVmsEndUpInTheExistingVappImportedOrRecomposed() throws Exception {
		InMemoryVcloudDirector.addVcenter(vcUuid, vcHost);
		InMemoryVcloudDirector.addVcenterVm(vcUuid, "vm-101", "web01-restored");
		InMemoryVcloudDirector.addVcenterVm(vcUuid, "vm-102", "db01-restored");
		InMemoryVcloudDirector.VApp target = InMemoryVcloudDirector.addVApp(vdcUuid, "Production", "prod-net");
		// vCloud already wrapped the second VM in an auto-discovered vApp: that one is recomposed, the first imported.
		InMemoryVcloudDirector.VApp discovered = InMemoryVcloudDirector.autoDiscover(vdcUuid, vcUuid, "vm-102");
		// Pairs web01 with vm-101 and db01 with vm-102; the objects are run in this order.
		JobRunContext context = recovery(target, "web01", "vm-101", "db01", "vm-102");

		for (JobObject jo : context.getJob().getObjects()) {
			assertEquals(RunJobObjectActionResponse.STATE.SUCCEEDED, runAndPostRun(context, jo));
		}

		// The VMs carry the job objects' target names rather than their restored names, in job
		// object order.
		assertEquals(List.of("web01", "db01"), target.vms.stream().map(vm -> vm.name).toList());
		// Of the two backed-up NIC networks only prod-net exists in the target vApp, so the second
		// NIC gets NO_NETWORK.
		assertEquals(List.of("prod-net", AbstractVcloudVmImportAction.NO_NETWORK), target.vms.get(0).networks);
		// The recomposed VM also receives the backup's metadata.
		assertEquals(Map.of("owner", "ops"), target.vms.get(1).metadata);
		// After recomposing, the auto-discovered vApp that held vm-102 is gone from the director.
		assertNull(InMemoryVcloudDirector.vApp(discovered.uuid));
		for (JobObject jo : context.getJob().getObjects()) {
			JobObject saved = gr.get(JobObject.class, jo.getId());
			VirtualMachine vm = InventoryUtils.getExisting(gr, saved.getTargetVid());
			// The stored VM's MOR equals the one the run was given, for example vm-101 for web01.
			assertEquals(context.getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap().get(jo.getSourceVid()), vm.getMorRef());
			assertEquals(target.uuid, vm.getVapp().getUuid());
		}
	}

	@Test
	void aRecoveryRunByTheJobRunnerImportsEachRecoveredVmIntoTheVapp() throws Exception {
		InMemoryVcloudDirector.addVcenter(vcUuid, vcHost);
		// No VMs are seeded in the virtual center here, and the vApp has only prod-net.
		InMemoryVcloudDirector.VApp target = InMemoryVcloudDirector.addVApp(vdcUuid, "Staging", "prod-net");
		Job job = recovery(target, "web02", null, "db02", null).getJob();

		TestContext.queueRun(job);

		// endedRun returns only after the run is terminal and the runner has released the job, so
		// the director state below is final.
		assertEquals(JobExecution.STATE.SUCCEEDED, TestContext.endedRun(job).getState());
		assertEquals(List.of("web02", "db02"), target.vms.stream().map(vm -> vm.name).toList());
		for (JobObject jo : job.getObjects()) {
			VirtualMachine vm = InventoryUtils.getExisting(gr, gr.get(JobObject.class, jo.getId()).getTargetVid());
			// Since no MOR was given, the check takes whatever MOR the inventory VM carries and
			// confirms that the virtual center holds it.
			assertTrue(InMemoryVcloudDirector.vcenterHasVm(vcUuid, vm.getMorRef()));
		}
	}

	@Test
	void aVappThatNoLongerExistsFailsAndTheRecoveredVmIsRemovedFromVcenter() throws Exception {
		InMemoryVcloudDirector.addVcenter(vcUuid, vcHost);
		InMemoryVcloudDirector.addVcenterVm(vcUuid, "vm-201", "app01-restored");
		// This vApp is created without networks.
		InMemoryVcloudDirector.VApp target = InMemoryVcloudDirector.addVApp(vdcUuid, "Gone");
		JobRunContext context = recovery(target, "app01", "vm-201");
		// It is removed after the job was stored, so the job object still points at its vid while
		// the director no longer knows it.
		InMemoryVcloudDirector.removeVApp(target.uuid);

		assertEquals(RunJobObjectActionResponse.STATE.FAILED, runAndPostRun(context, context.getJob().getObjects().get(0)));

		// The recovered VM does not stay behind in the virtual center.
		assertFalse(InMemoryVcloudDirector.vcenterHasVm(vcUuid, "vm-201"));
		// No target is recorded for the failed object.
		assertNull(gr.get(JobObject.class, context.getJob().getObjects().get(0).getId()).getTargetVid());
	}

	@Test
	void outsideProductionModeTheImportIsEmulatedWithoutCallingVcloud() throws Exception {
		// No virtual center is registered for this test.
		InMemoryVcloudDirector.VApp target = InMemoryVcloudDirector.addVApp(vdcUuid, "Emulated");
		JobRunContext context = recovery(target, "emu01", "vm-301");
		// The property is set only around the call and cleared in finally, so other tests in the
		// same JVM do not run with it.
		System.setProperty("product.development", "true");
		try {
			assertEquals(RunJobObjectActionResponse.STATE.SUCCEEDED, runAndPostRun(context, context.getJob().getObjects().get(0)));
		} finally {
			System.clearProperty("product.development");
		}
		VirtualMachine vm = InventoryUtils.getExisting(gr, gr.get(JobObject.class, context.getJob().getObjects().get(0).getId()).getTargetVid());
		// The MOR from the map still reaches the inventory VM, while the vApp's VM list stays
		// empty.
		assertEquals("vm-301", vm.getMorRef());
		assertEquals(List.of(), target.vms);
	}
}
