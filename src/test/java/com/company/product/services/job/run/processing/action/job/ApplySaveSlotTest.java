/*
 * Checks the step that applies a stored edit to a job when a run ends. runWithEdit saves a virtual
 * machine and a savepoint, persists a job with one object, and stores a serialized JobDto in the
 * job's save slot. It then queues a run, waits for it to end, and reads back the slot, the job
 * name and the first recorded execution step. The single test calls it twice, first with a
 * savepoint that exists and then with a vid naming none, and expects SUCCEEDED and then SKIPPED.
 */
package com.company.product.services.job.run.processing.action.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.product.TestContext;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class ApplySaveSlotTest {
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	private final JobDao dao = TestContext.bean(JobDao.class);

	/** Runs a job whose save slot holds an edit renaming it and naming the savepoint (an existing one when null); the state of the APPLY_SAVE_SLOT step. */
	private JobProcessExecutionStep.STATE runWithEdit(String savepointVid) throws Exception {
		VirtualMachine vm = new VirtualMachine();
		vm.setName("vm");
		Savepoint savepoint = new Savepoint();
		// The id falls in 1000000..1999999, so the vid "SAVEPOINT:999999" used by the test can
		// never name a savepoint saved here; the nanoTime part makes a clash between the two calls
		// unlikely.
		savepoint.setId(System.nanoTime() % 1000000 + 1000000);
		savepoint.setUuid(UUID.randomUUID().toString());
		gr.write(() -> {
			gr.save(vm);
			gr.save(savepoint);
		});
		// The same vid goes into the persisted JobObject and into the edit's JobObjectDto, so the
		// edit refers to the object the job already has.
		String vid = InventoryTypeService.toVid(vm);
		Job job = new Job();
		job.setName("Before");
		job.setType(Job.TYPE.BACKUP);
		job.setHvType(HvType.VMWARE);
		job.setStatus(Job.STATUS.OK);
		job.setJobOptions(new JobOptions());
		JobObject object = new JobObject();
		object.setJob(job);
		object.setSourceVid(vid);
		object.setTargetName("vm");
		job.getObjects().add(object);
		// Persisting inside gr.write sets job.getId(), which the DTO and the save slot use below.
		gr.write(() -> TestContext.bean(SessionFactory.class).getCurrentSession().persist(job));
		JobDto dto = new JobDto();
		dto.setId(job.getId());
		dto.setName("After");
		dto.setEditRunningJob(true);
		JobObjectDto objectDto = new JobObjectDto();
		objectDto.setSourceVid(vid);
		// With null the edit names the savepoint saved above; any other value is sent unchanged.
		objectDto.setSavepointVid(savepointVid == null ? InventoryTypeService.toVid(savepoint) : savepointVid);
		dto.setObjects(new JobObjectDto[] {objectDto});
		// The slot is written before the run is queued, so it is present when the run starts.
		gr.write(() -> dao.setSaveSlot(job.getId(), SerializationUtils.getSharedGsonInstance().toJson(dto)));
		TestContext.queueRun(job);
		JobExecution execution = TestContext.endedRun(job);
		JobProcessExecutionStep[] step = new JobProcessExecutionStep[1];
		gr.read(() -> {
			// The slot must be empty after either outcome.
			assertFalse(dao.hasSaveSlot(job.getId()));
			// Only an applied edit renames the job; a skipped edit leaves "Before".
			assertEquals(savepointVid == null ? "After" : "Before", dao.getJobName(job.getId()));
			// The one-element array carries the step out of the lambda, which can only capture
			// effectively final locals. The next line requires this first step to be
			// APPLY_SAVE_SLOT.
			step[0] = gr.getMultipleByAttribute(JobProcessExecutionStep.class, null, "jobExecutionId", execution.getId()).get(0);
		});
		assertEquals(JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT, step[0].getStep());
		return step[0].getState();
	}

	@Test
	void anEditNamingASavepointIsAppliedAfterTheRunAndAnEditNamingAMissingOneIsSkippedAndTheSlotIsClearedEitherWay() throws Exception {
		assertEquals(JobProcessExecutionStep.STATE.SUCCEEDED, runWithEdit(null));
		// 999999 is below the 1000000 lower bound of the ids that runWithEdit saves.
		assertEquals(JobProcessExecutionStep.STATE.SKIPPED, runWithEdit("SAVEPOINT:999999"));
	}
}
