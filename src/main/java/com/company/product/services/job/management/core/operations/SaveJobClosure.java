/*
 * Stores an edited job as JSON in that job's save slot, in its own write transaction, and raises
 * an alarm that a save slot is pending. If the edit changes the job's stored priority, the new
 * priority also takes effect at once. It is set on the job options and pushed to the transporter
 * load request, and the priority-edited alarm is replaced. The caller gets an OK response carrying
 * the job id, or an exception if the job row is gone.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.events.JobPriorityEditedAlarm;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.Objects;

class SaveJobClosure implements ExecuteAndReturnClosure {

    final JobDto dto;
    final Job job;
    final SaveJobOperation saveJobOperation;

    SaveJobClosure(final SaveJobOperation saveJobOperation, final JobDto dto, final Job job) {
        this.dto = dto;
        this.job = job;
        // Only the operation is null-checked here, but execute dereferences both dto and job,
        // including dto.getOptions().
        this.saveJobOperation = Objects.requireNonNull(saveJobOperation);
    }

    @Override
    public <T> T execute() throws Exception {
        final Gson gson = SerializationUtils.getSharedGsonInstance();
        // The DTO is serialized before any write, so the slot holds the DTO exactly as passed in.
        final String saveSlot = gson.toJson(dto, JobDto.class);
        final JobOptions localJobOptions = job.getJobOptions();
        final Integer dbPriority = (localJobOptions != null) ? localJobOptions.getJobPriority() : null;
        final Integer dtoPriority = dto.getOptions().getJobPriority();
        // A change counts only when a stored priority exists and differs. For example, stored 5
        // and DTO 7 is a change, and stored 5 with DTO null is also a change. A null stored
        // priority is never a change, whatever the DTO holds.
        final boolean isPriorityChanged = (dbPriority != null) && !dbPriority.equals(dtoPriority);

        saveJobOperation.gr.writeInNew(new ExecuteClosure() {

            @Override
            public void execute() throws Exception {
                // setSaveSlot returns the number of updated rows. Any count other than exactly 1
                // is taken to mean the job row no longer exists.
                int updated = saveJobOperation.jobService.setSaveSlot(job.getId(), saveSlot);
                if (updated != 1) {
                    // The exception leaves execute, so the alarm, the priority handling and the
                    // OK response are skipped.
                    throw new IllegalStateException("The job no longer exists: " + job.getId());
                }
            }
        });
        // The alarm is raised after the write, so it is not raised when the write throws.
        saveJobOperation.alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobSaveSlotAlarm(job));
        if (isPriorityChanged) {
            saveJobOperation.alerter.l7info("services.job.running.edit.priority", job.getId(), job.getName(), dbPriority,
                    dtoPriority);
            // localJobOptions cannot be null here, because isPriorityChanged needs a non-null
            // dbPriority, which needs non-null options.
            localJobOptions.setJobPriority(dtoPriority);
            // Dismissing before raising leaves only the newest priority-edited alarm on the job.
            saveJobOperation.alerter.dismissAlarmsWithName(job, JobPriorityEditedAlarm.class);
            saveJobOperation.transporterLoadManagerService.updateJobPriorityToTransporterLoadRequest(job.getId(),
                    dtoPriority);
            saveJobOperation.alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobPriorityEditedAlarm(job));
        }
        // Unchecked cast; the caller's T must accept a SaveJobResponseDto.
        return (T) new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.OK).setJobId(job.getId());
    }

}
