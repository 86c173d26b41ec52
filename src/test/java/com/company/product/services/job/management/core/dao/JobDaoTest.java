/*
 * Tests the queries of the job DAO over jobs this test persists, each with priority 3 and one job
 * object per target name, whose source, target and storage vids are derived from that name.
 * Queries run inside gr.read or gr.write blocks. The save-slot tests cover storing a JSON string
 * for a job, and an edit of a running job that is held there while its new priority is applied at
 * once.
 */
package com.company.product.services.job.management.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.JobPriorityEditedAlarm;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class JobDaoTest {
	private final JobDao dao = TestContext.bean(JobDao.class);
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	private final SessionFactory sessionFactory = TestContext.bean(SessionFactory.class);

	/**
	 * For target name n the object gets source src-n, target dst-n and storage repo-1, for example
	 * "web02" gives src-web02 and dst-web02.
	 */
	private Job save(String name, Job.TYPE type, HvType hvType, String... targetNames) throws Exception {
		Job job = new Job();
		job.setName(name);
		job.setType(type);
		job.setHvType(hvType);
		job.setStatus(Job.STATUS.OK);
		job.setJobOptions(new JobOptions());
		job.getJobOptions().setJobPriority(3);
		for (String targetName : targetNames) {
			JobObject object = new JobObject();
			object.setJob(job);
			object.setSourceVid("src-" + targetName);
			object.setTargetName(targetName);
			object.setTargetVid("dst-" + targetName);
			object.setTargetStorageVid("repo-1");
			job.getObjects().add(object);
		}
		// The objects are stored through the job's persist; their order of addition is the order
		// the list queries below expect.
		gr.write(() -> sessionFactory.getCurrentSession().persist(job));
		return job;
	}

	@Test
	void savedJobsAnswerTheQueries() throws Exception {
		Job nightly = save("Nightly", Job.TYPE.BACKUP, HvType.VMWARE, "OldVm01", "web02");
		Job copy = save("Copy", Job.TYPE.REPLICA, HvType.HYPERV, "db03");
		gr.read(() -> {
			assertEquals(Job.TYPE.REPLICA, dao.getJobType(copy.getId()));
			assertEquals("Nightly", dao.getJobName(nightly.getId()));
			// The lower-case "vm" finds OldVm01, so the match ignores case; web02 and db03 contain
			// no "vm".
			Map<Job, List<JobObject>> found = dao.searchJobsAndJobObjects("vm");
			assertEquals(1, found.size());
			assertEquals("OldVm01", found.values().iterator().next().get(0).getTargetName());
			assertEquals(2, dao.getJobObjectWithTargetCount(Job.TYPE.BACKUP, HvType.VMWARE));
			assertEquals(1, dao.getJobCountForHypervisor().get(HvType.HYPERV).get(Job.TYPE.REPLICA));
			assertFalse(dao.isDataConsistencyCheckApplied());
			// Counts come back as long, hence 2L.
			assertEquals(2L, dao.getJobObjectCount(nightly));
			assertEquals(0L, dao.getChildObjectCount(nightly));
			// Listed in the order the objects were added.
			assertEquals(List.of("src-OldVm01", "src-web02"), dao.getSourceObjectVidsFromJobObjects(nightly));
			// The last object is the one added last, web02.
			assertEquals("web02", dao.getLastJobObject(nightly).getTargetName());
			// One entry per object, so the shared storage vid appears twice.
			assertEquals(List.of("repo-1", "repo-1"), dao.getTargetStorageVidsFromJobObjects(nightly));
			assertEquals("Copy", dao.getJobNames().get(copy.getId()));
			assertFalse(dao.hasAnyImmutableBackup(new Long[] {nightly.getId(), copy.getId()}));
		});
	}

	@Test
	void saveSlotIsSetReadAndClearedOnlyForAnExistingJob() throws Exception {
		Job job = save("Slot", Job.TYPE.BACKUP, HvType.VMWARE, "vm1");
		gr.write(() -> {
			// Each update returns the number of rows it changed: 1 for this job.
			assertEquals(1, dao.setSaveSlot(job.getId(), "{\"name\":\"x\"}"));
			assertTrue(dao.hasSaveSlot(job.getId()));
			assertEquals("{\"name\":\"x\"}", dao.getSaveSlot(job.getId()));
			assertEquals(1, dao.clearSaveSlot(job.getId()));
			// A second clear changes nothing and returns 0.
			assertEquals(0, dao.clearSaveSlot(job.getId()));
			assertFalse(dao.hasSaveSlot(job.getId()));
			// An id with no job, -42, changes no row.
			assertEquals(0, dao.setSaveSlot(-42L, "{}"));
		});
	}

	@Test
	void editOfARunningJobWaitsInItsSaveSlotAndAppliesANewPriority() throws Exception {
		Job job = save("Running", Job.TYPE.BACKUP, HvType.VMWARE, "vm1");
		// Marked RUNNING on the stored copy, so the save below treats the job as running.
		gr.write(() -> sessionFactory.getCurrentSession().get(Job.class, job.getId()).setStatus(Job.STATUS.RUNNING));
		JobDto dto = new JobDto();
		dto.setId(job.getId());
		dto.setName("Renamed");
		// With this flag set, the edit of the running job is accepted and held in the save slot.
		dto.setEditRunningJob(true);
		dto.getOptions().setJobPriority(7);
		gr.write(() -> TestContext.bean(JobService.class).saveJob(new SaveJobRequest().setDto(dto)));
		Alerter alerter = TestContext.bean("AlerterJobs", Alerter.class);
		assertTrue(alerter.existNotDismissed(JobSaveSlotAlarm.class));
		assertTrue(alerter.existNotDismissed(JobPriorityEditedAlarm.class));
		gr.read(() -> {
			Job stored = sessionFactory.getCurrentSession().get(Job.class, job.getId());
			// The stored name is still the old one, yet the priority has already gone from 3 to 7.
			assertEquals("Running", stored.getName());
			assertEquals(7, stored.getJobOptions().getJobPriority());
			// The slot holds the edited DTO as JSON, whose name is the new one.
			assertEquals("Renamed", SerializationUtils.getSharedGsonInstance().fromJson(dao.getSaveSlot(job.getId()), JobDto.class).getName());
		});
	}
}
