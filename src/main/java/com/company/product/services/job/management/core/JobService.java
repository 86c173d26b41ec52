/*
 * Reads and updates jobs and their objects in Spring transactions through the current Hibernate
 * session and JobDao. Most methods pass the job through attached first, so changes land on the
 * session's own instance and are written at commit without an explicit save. Run order joins the
 * job's objects with child objects queried by parent job, and the schedule queries see only
 * enabled rows. saveJob either hands a running job's edit to SaveJobOperation or applies the DTO
 * directly.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.services.job.management.core.call.NextTriggeredRunInfo;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.SaveJobOperation;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class JobService {

	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private JobDao jobDao;
	@Autowired
	@Lazy
	private SaveJobOperation saveJobOperation;

	public String getSaveSlot(Long jobId) {
		return jobDao.getSaveSlot(jobId);
	}

	public boolean hasSaveSlot(Long jobId) {
		return jobDao.hasSaveSlot(jobId);
	}

	public int setSaveSlot(Long jobId, String saveSlot) {
		return jobDao.setSaveSlot(jobId, saveSlot);
	}

	public int clearSaveSlot(Long jobId) {
		return jobDao.clearSaveSlot(jobId);
	}

	public void setEnabledState(Job job, boolean enabled, Job.DISABLE_REASON reason) throws JobServiceException {
		// Works on the session's instance, so if the passed job is detached, the caller's own
		// object is left as it was.
		Job local = attached(job);
		local.setEnabledState(enabled);
		local.setDisableReason(enabled ? null : reason);
		// A reason is kept only when disabling, and mustBeEnabled is true only for TENANT_DISABLE;
		// e.g. (false, USER) gives reason USER and false, while (true, TENANT_DISABLE) clears the
		// reason and gives false.
		local.setMustBeEnabled(!enabled && reason == Job.DISABLE_REASON.TENANT_DISABLE);
	}

	public void updateStatus(Job job, Job.STATUS status) throws JobServiceException {
		attached(job).setStatus(status);
	}

	/**
	 * Several objects may share a source vid; ordering by id makes the one with the lowest id win,
	 * and no match gives null.
	 */
	public JobObject collectJobObjectBySourceVidAndJob(String sourceVid, Job job) {
		List<JobObject> list = sessionFactory.getCurrentSession()
				.createQuery("FROM JobObject jo WHERE jo.job.id = :jobId AND jo.sourceVid = :sourceVid ORDER BY jo.id", JobObject.class)
				.setParameter("jobId", job.getId())
				.setParameter("sourceVid", sourceVid)
				.list();
		return list.isEmpty() ? null : list.get(0);
	}

	public List<SourceObject> getSourceObjectsIncludeChildren(Job job) {
		List<SourceObject> result = new ArrayList<>(jobDao.getJobObjects(attached(job)));
		result.addAll(getChildObjects(job));
		return result;
	}

	private List<ChildJobObject> getChildObjects(Job job) {
		return sessionFactory.getCurrentSession()
				.createQuery("FROM ChildJobObject co WHERE co.parentJob.id = :jobId ORDER BY co.id", ChildJobObject.class)
				.setParameter("jobId", job.getId())
				.list();
	}

	/** The job's objects in the order they run: by id, each followed by its child objects. */
	public List<SourceObject> resolveExecutionOrder(Job job) {
		List<SourceObject> result = new ArrayList<>();
		// Children are fetched once and scanned for each job object, so a child with a null parent
		// object, or a parent outside this job's objects, is left out. Example: objects 1 and 2,
		// child a under 2, b under 1 and c with no parent give [1, b, 2, a].
		List<ChildJobObject> children = getChildObjects(job);
		for (JobObject jo : jobDao.getJobObjects(attached(job))) {
			result.add(jo);
			for (ChildJobObject co : children) {
				if (co.getParentJobObject() != null && jo.getId().equals(co.getParentJobObject().getId())) {
					result.add(co);
				}
			}
		}
		return result;
	}

	/**
	 * DISTINCT gives each job once even when several of its schedules are enabled.
	 */
	public List<Job> getJobsWithSchedule() {
		return sessionFactory.getCurrentSession()
				.createQuery("SELECT DISTINCT js.job FROM JobScheduleProperties js WHERE js.enabled = true", Job.class)
				.list();
	}

	public List<Job> getTriggeredJobs(Job finishedJob) {
		return sessionFactory.getCurrentSession()
				.createQuery("SELECT DISTINCT js.job FROM JobScheduleProperties js WHERE js.enabled = true AND js.triggeredByJob.id = :jobId", Job.class)
				.setParameter("jobId", finishedJob.getId())
				.list();
	}

	public List<NextTriggeredRunInfo> getJobsWithNextTriggeredRun() {
		List<NextTriggeredRunInfo> result = new ArrayList<>();
		for (JobScheduleProperties js : sessionFactory.getCurrentSession()
				.createQuery("FROM JobScheduleProperties js WHERE js.enabled = true AND js.nextTriggeredRun IS NOT NULL", JobScheduleProperties.class)
				.list()) {
			result.add(new NextTriggeredRunInfo(js.getJob(), js));
		}
		return result;
	}

	/**
	 * An edit of a running job waits in the save slot; otherwise the DTO is applied to the job:
	 * name, priority and the targets of the objects matched by source vid.
	 */
	public SaveJobResponseDto saveJob(SaveJobRequest request) throws JobServiceException {
		JobDto dto = request.getDto();
		Job job = attached(sessionFactory.getCurrentSession().get(Job.class, dto.getId()));
		// Both conditions are needed; an edit of a job that is not running, or not marked as an
		// edit of a running job, is applied directly below.
		if (dto.isEditRunningJob() && job.getStatus() == Job.STATUS.RUNNING) {
			try {
				return saveJobOperation.saveToSlot(dto, job);
			} catch (JobServiceException e) {
				throw e;
			} catch (Exception e) {
				throw new JobServiceException("Saving the job to its save slot failed", e);
			}
		}
		// Null DTO fields leave the job's values as they are, so the DTO can carry a partial edit.
		if (dto.getName() != null) {
			job.setName(dto.getName());
		}
		if (dto.getOptions() != null) {
			// Embedded options may be null on a loaded job, so they are created before the
			// priority is set; the priority itself is copied even when null.
			if (job.getJobOptions() == null) {
				job.setJobOptions(new JobOptions());
			}
			job.getJobOptions().setJobPriority(dto.getOptions().getJobPriority());
		}
		if (dto.getObjects() != null) {
			for (JobObjectDto o : dto.getObjects()) {
				// One query per DTO object; objects whose source vid matches nothing in the job
				// are skipped without error.
				JobObject jo = collectJobObjectBySourceVidAndJob(o.getSourceVid(), job);
				if (jo != null) {
					jo.setTargetVid(o.getTargetVid());
					jo.setTargetStorageVid(o.getTargetStorageVid());
				}
			}
		}
		return new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.OK).setJobId(job.getId());
	}

	private Job attached(Job job) {
		if (job == null) {
			throw new IllegalStateException("The job does not exist");
		}
		return sessionFactory.getCurrentSession().contains(job) ? job : sessionFactory.getCurrentSession().get(Job.class, job.getId());
	}
}
