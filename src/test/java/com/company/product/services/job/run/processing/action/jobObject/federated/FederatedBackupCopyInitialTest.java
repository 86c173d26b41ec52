/*
 * Checks the action that runs the initial step of a federated backup copy. copyJob persists a
 * local source repository, a target repository of the given type and federated flag, and a backup
 * in the source. It also persists a backup copy job whose single object points from that backup to
 * the target. The first test queues the job through the test job runner. The second calls the
 * action bean's run and postRun directly. Both read alarms from the "AlerterJobs" alerter.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError342;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.licensing.events.RepositoryNotLicensedAlarm;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

/** The product holds no licence here, so every federated copy is refused; a copy between plain repositories is skipped. */
class FederatedBackupCopyInitialTest {
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	/**
	 * The alerter is fetched by bean name; both tests look up alarms that have not been dismissed.
	 */
	private final Alerter alerter = TestContext.bean("AlerterJobs", Alerter.class);

	private Job copyJob(BackupRepository.TYPE targetType, boolean targetFederated) throws Exception {
		BackupRepository source = new BackupRepository();
		source.setName("source");
		source.setType(BackupRepository.TYPE.LOCAL);
		BackupRepository target = new BackupRepository();
		target.setName("target");
		target.setType(targetType);
		target.setFederatedRepository(targetFederated);
		BackupObject backup = new BackupObject();
		backup.setName("vm1");
		backup.setRepository(source);
		Job job = new Job();
		job.setName("Copy");
		job.setType(Job.TYPE.BACKUP_COPY);
		job.setHvType(HvType.VMWARE);
		job.setStatus(Job.STATUS.OK);
		JobObject object = new JobObject();
		object.setJob(job);
		job.getObjects().add(object);
		// The vids are set inside the same write, after the saves, so each is computed from an
		// entity that has already been saved.
		gr.write(() -> {
			gr.save(source);
			gr.save(target);
			gr.save(backup);
			object.setSourceVid(InventoryTypeService.toVid(backup));
			object.setTargetStorageVid(InventoryTypeService.toVid(target));
			// The job is persisted last, once its object carries both vids.
			TestContext.bean(SessionFactory.class).getCurrentSession().persist(job);
		});
		return job;
	}

	private static RunJobObjectActionResponse run(Job job) {
		FederatedBackupCopyInitial action = TestContext.bean(FederatedBackupCopyInitial.BEAN_NAME, FederatedBackupCopyInitial.class);
		// A fresh JobRunContext wraps the job, and the object context uses its first and only
		// object.
		RunJobObjectActionRequest request = new RunJobObjectActionRequest(new JobObjectRunContext(new JobRunContext(job), job.getObjects().get(0)));
		RunJobObjectActionResponse response = action.run(request);
		// postRun must answer SKIP_RUN whatever run returned; the response from run goes back to
		// the caller to check.
		assertEquals(RunJobObjectActionResponse.STATE.SKIP_RUN, action.postRun(request).getState());
		return response;
	}

	@Test
	void anUnlicensedFederatedCopyRunByTheJobRunnerFails() throws Exception {
		Job job = copyJob(BackupRepository.TYPE.FEDERATED, true);
		TestContext.queueRun(job);
		JobExecution execution = TestContext.endedRun(job);
		// The single object counts as failed, and an undismissed EventError342 alarm must exist.
		assertEquals(JobExecution.STATE.FAILED, execution.getState());
		assertEquals(1, execution.getSummary().getVmFailedCount());
		assertTrue(alerter.existNotDismissed(EventError342.class));
	}

	@Test
	void anUnlicensedFederatedRepositoryOfAnotherTypeIsNotRetriedAndPlainRepositoriesAreSkipped() throws Exception {
		// A target flagged federated but typed LOCAL still fails, with retry disabled and a
		// RepositoryNotLicensedAlarm raised.
		RunJobObjectActionResponse local = run(copyJob(BackupRepository.TYPE.LOCAL, true));
		assertEquals(RunJobObjectActionResponse.STATE.FAILED, local.getState());
		assertFalse(local.isCanRetry());
		assertTrue(alerter.existNotDismissed(RepositoryNotLicensedAlarm.class));

		// Without the federated flag the object is skipped rather than failed.
		assertEquals(RunJobObjectActionResponse.STATE.SKIPPED, run(copyJob(BackupRepository.TYPE.LOCAL, false)).getState());
	}
}
