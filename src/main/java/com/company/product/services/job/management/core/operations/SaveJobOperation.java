/*
 * Each call builds a new SaveJobClosure from this operation, the DTO and the job, and returns what
 * its execute returns; anything it throws passes to JobService.saveJob, which wraps all but
 * JobServiceException. The fields are package-private, so code in this package that is handed this
 * instance can reach the alerter, resolver, job service and transporter load manager.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.core.TransporterLoadManagerService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Saves an edit of a running job into the job's save slot (see SaveJobClosure). */
@Component
public class SaveJobOperation {

	@Autowired
	@Qualifier("AlerterJobs")
	Alerter alerter;
	@Autowired
	GenericResolver gr;
	@Autowired
	JobService jobService;
	@Autowired
	TransporterLoadManagerService transporterLoadManagerService;

	public SaveJobResponseDto saveToSlot(JobDto dto, Job job) throws Exception {
		return new SaveJobClosure(this, dto, job).execute();
	}
}
