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
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.utils.serialization.SerializationUtils;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class ApplySaveSlotTest {
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	private final JobDao dao = TestContext.bean(JobDao.class);

	private RunJobActionResponse applyEdit(String sourceVid) throws Exception {
		VirtualMachine vm = new VirtualMachine();
		vm.setName("vm");
		gr.write(() -> gr.save(vm));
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
		gr.write(() -> TestContext.bean(SessionFactory.class).getCurrentSession().persist(job));
		JobDto dto = new JobDto();
		dto.setId(job.getId());
		dto.setName("After");
		dto.setEditRunningJob(true);
		JobObjectDto objectDto = new JobObjectDto();
		objectDto.setSourceVid(sourceVid == null ? vid : sourceVid);
		dto.setObjects(new JobObjectDto[] {objectDto});
		gr.write(() -> dao.setSaveSlot(job.getId(), SerializationUtils.getSharedGsonInstance().toJson(dto)));
		RunJobActionResponse response = TestContext.bean(ApplySaveSlot.class).postRun(new RunJobActionRequest(new JobRunContext(job)));
		gr.read(() -> {
			assertFalse(dao.hasSaveSlot(job.getId()));
			assertEquals(sourceVid == null ? "After" : "Before", dao.getJobName(job.getId()));
		});
		return response;
	}

	@Test
	void aValidEditIsAppliedAndAnEditNamingAMissingItemIsDroppedAndTheSlotIsClearedEitherWay() throws Exception {
		assertEquals(RunJobActionResponse.STATE.SUCCEEDED, applyEdit(null).getState());
		assertEquals(RunJobActionResponse.STATE.SKIPPED, applyEdit("VM:999999").getState());
	}
}
