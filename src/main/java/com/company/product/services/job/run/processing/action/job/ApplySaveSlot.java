/*
 * Runs after a job finishes and applies an edit that was parked in the job's save slot. It reads
 * the slot JSON in a read transaction and checks that every id the edit refers to exists in
 * inventory. It also checks that each object's target server, storage and LU agree with the stored
 * job, then copies the stored target ids onto the DTO. A DTO that passes is saved through the job
 * service with the SAVE_SLOT origin. Success, an empty slot, an invalid edit or an error all end
 * with the slot being cleared, so an edit is tried at most once.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunStopJobActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsObjectDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.JobSaveSlotFailedAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance on every bean lookup.
 */
@Component(ApplySaveSlot.BEAN_NAME)
@Scope("prototype")
public class ApplySaveSlot extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplySaveSlot";

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobObjectService jobObjectService;

    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();
            final JobDto jobDto = getSaveSlotContents(jobRunContext.getJob());

            final RunJobActionResponse result;

            if (jobDto != null) {
                applySaveSlot(jobDto);
                result = RunJobActionResponse.succeeded();
            } else {
                result = RunJobActionResponse.skipped(Lang.get("services.job.running.edit.empty.skip"));
            }
            return result;

        } catch (Throwable t) {
            // Catching Throwable also turns Errors into a skipped result with an alarm.
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobSaveSlotFailedAlarm(request.getContext().getJob()));
            return RunJobActionResponse.skipped(Utils.getDescription(t));
        } finally {
            // Runs on every path, so a failed or rejected edit is thrown away rather than retried
            // on the next run.
            emptyJobSaveSlot(request.getContext().getJob());
        }
    }

    private JobDto getSaveSlotContents(Job job) throws Exception {
        // A one-element array lets the lambda hand back its result, since locals captured by a
        // lambda must be effectively final.
        JobDto[] jobDto = new JobDto[1];
        gr.read(() -> {
            // The job is reattached inside the read so that its id and objects are read through
            // this transaction.
            final Job localJob = gr.reattach(job);
            final String saveSlot = jobService.getSaveSlot(localJob.getId());
            if (saveSlot == null) {
                // No slot means nothing to apply, and the method returns null.
                return;
            }

            final Gson gson = SerializationUtils.getSharedGsonInstance();
            JobDto localJobDto = gson.fromJson(saveSlot, JobDto.class);
            if (isValidContents(localJobDto, localJob)) {
                // The editRunningJob flag is cleared on the DTO before it goes to saveJob.
                localJobDto.setEditRunningJob(false);
                jobDto[0] = localJobDto;
            } else {
                // jobDto[0] stays null, so postRun reports this as skipped with the empty-slot
                // message after this alarm.
                alerter.alarmError(EventConstants.SOURCE.JOB, new JobSaveSlotFailedAlarm(localJob));
            }
        });

        return jobDto[0];
    }

    private void applySaveSlot(JobDto jobDto) throws JobServiceException {
        // The DTO's hvType is converted to the CommonConstants enum, and the SAVE_SLOT origin
        // marks the save as coming from this path.
        SaveJobRequest saveJobRequest = new SaveJobRequest()
                .setDto(jobDto)
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, jobDto.getHvType()))
                .setOrigin(SaveJobRequest.SAVE_ORIGIN.SAVE_SLOT);
        jobService.saveJob(saveJobRequest);
    }

    private void emptyJobSaveSlot(Job job) {
        try {
            // Errors are only logged, so a failure here inside postRun's finally never replaces
            // the result postRun returns.
            jobService.clearSaveSlot(job.getId());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Validation has three steps that stop at the first failure. Every referenced id must exist in
     * inventory, and targets must agree with the stored job unless it is a flash boot job. On
     * success the DTO is changed in place: stored target ids are copied onto its objects and its
     * object array is rebuilt.
     */
    private boolean isValidContents(JobDto jobDto, Job job) {
        final boolean ignoreCheckTargetVid = shouldIgnoreCheckTargetVid(job);
        final Set<String> vidsCheck = getVidsNeededToCheck(jobDto, ignoreCheckTargetVid);
        // Null, empty, special-target and skip-network-adapter ids are dropped because they are
        // not looked up in inventory.
        vidsCheck.removeIf(vid ->
                vid == null || vid.isEmpty() || NetworkUtils.isSpecialTarget(vid)
                        || NetworkUtils.isSkipNetworkAdapter(vid));
        for (String vid : vidsCheck) {
            // One inventory lookup per distinct id; the first id not found fails the whole edit.
            Identifiable source = InventoryUtils.get(gr, vid);
            if (source == null) {
                // The source not exist in Inventory
                alerter.l7error("services.job.running.edit.fail", jobDto.toString(),
                        Lang.get("services.job.running.edit.fail.reason1", vid));
                return false;
            }
        }

        // Get self target from DB with same source id.
        final Map<String, JobObjectDto> jobObjectDtoMap = Arrays.stream(jobDto.getObjects())
                .collect(Collectors.toMap(SourceObjectDto::getSourceVid, v -> v, (a, b) -> {
                    throw new IllegalStateException("Duplicate key " + a.getSourceVid());
                }, LinkedHashMap::new));
        final Map<String, JobObject> jobObjectMap = job.getObjects().stream()
                .collect(Collectors.toMap(JobObject::getSourceVid, v -> v));

        // compare target source server with self from db
        for (JobObjectDto jobObjectDto : jobDto.getObjects()) {
            // For flash boot jobs no target comparison is done at all.
            if (!ignoreCheckTargetVid) {
                final String targetVidDto = jobObjectDto.getTargetVid();
                final JobObject jobObject = jobObjectMap.get(jobObjectDto.getSourceVid());
                // A DTO object with no stored object of the same source vid is not compared.
                if (jobObject != null) {
                    final String targetVid = jobObject.getTargetVid();
                    // A null DTO target passes. A set DTO target fails when the stored target is
                    // null or different; for example, stored t1 and DTO t2 fails with reason2.
                    if (targetVidDto != null && (targetVid == null || !targetVid.equals(targetVidDto))) {
                        // The target server on the object is different from the target on the DTO
                        alerter.l7error("services.job.running.edit.fail", jobDto.toString(),
                                Lang.get("services.job.running.edit.fail.reason2", jobObjectDto.getTargetName()));
                        return false;
                    }
                    // Storage is compared only when both sides are set, so a null on either side
                    // passes.
                    if (jobObjectDto.getTargetStorageVid() != null && jobObject.getTargetStorageVid() != null
                            && !jobObjectDto.getTargetStorageVid().equals(jobObject.getTargetStorageVid())) {
                        // The storage on the object is different from the storage on the DTO
                        alerter.l7error("services.job.running.edit.fail", jobDto.toString(),
                                Lang.get("services.job.running.edit.fail.reason3", jobObject.getTargetStorageVid(),
                                        jobObjectDto.getTargetStorageVid()));
                        return false;
                    }
                    // The LU is compared in the same way as storage: only when both sides are set.
                    if (jobObjectDto.getTargetLuVid() != null && jobObject.getTargetLuVid() != null
                            && !jobObjectDto.getTargetLuVid().equals(jobObject.getTargetLuVid())) {
                        // The LU on the object is different from the LU on the DTO
                        alerter.l7error("services.job.running.edit.fail", jobDto.toString(),
                                Lang.get("services.job.running.edit.fail.reason4", jobObject.getTargetLuVid(),
                                        jobObjectDto.getTargetLuVid()));
                        return false;
                    }
                }
            }
        }

        // merge target to DTO.
        for (JobObject jobObject : job.getObjects()) {
            if (jobObjectDtoMap.containsKey(jobObject.getSourceVid())) {
                JobObjectDto jobObjectDto = jobObjectDtoMap.get(jobObject.getSourceVid());
                jobObjectDto.setTargetVid(jobObject.getTargetVid());
            }
        }
        // The array is rebuilt from the map's values, which keep the original array's order.
        jobDto.setObjects(jobObjectDtoMap.values().toArray(new JobObjectDto[0]));

        return true;
    }

    /**
     * Collects every id the DTO refers to, possibly including nulls, which isValidContents filters
     * out. 30 is only the set's initial capacity.
     */
    private Set<String> getVidsNeededToCheck(JobDto jobDto, boolean ignoreCheckTargetVid) {
        final Set<String> setVids = new HashSet<>(30);

        if (jobDto.getContainers() != null) {
            for (JobContainerDto js : jobDto.getContainers()) {
                setVids.add(js.getSourceVid());
                if (js.getTargetVid() != null) {
                    Collections.addAll(setVids, js.getTargetVid());
                }
            }
        }

        if (jobDto.getObjects() != null) {
            for (JobObjectDto jo : jobDto.getObjects()) {
                setVids.add(jo.getSourceVid());
                setVids.add(jo.getSavepointVid());
                setVids.add(jo.getCredentialVid());
                setVids.add(jo.getReipCredentialVid());
                setVids.add(jo.getExchangeLogTruncationCredentialVid());
                setVids.add(jo.getSqlLogTruncationCredentialVid());
                // The object's target id is left out for flash boot jobs, matching the skipped
                // target comparison.
                if (!ignoreCheckTargetVid) {
                    setVids.add(jo.getTargetVid());
                }
                setVids.add(jo.getTargetLuVid());
                setVids.add(jo.getTargetStorageVid());
                setVids.add(jo.getTargetVpcVid());
                setVids.add(jo.getTargetKeyPairVid());
                for (JobObjectComponentMappingDto cm : jo.getMappings()) {
                    setVids.add(cm.getSourceVid());
                    setVids.add(cm.getTargetVid());
                    setVids.add(cm.getAvailabilityZoneVid());
                    setVids.add(cm.getSecurityGroupVids());
                }
            }
        }

        if (jobDto.getActions() != null && jobDto.getActions().length > 0) {
            for (SiteRecoveryActionDto action : jobDto.getActions()) {
                // Each action type adds the ids its own details carry. Failback and failover
                // actions add full object and mapping ids, and start/stop actions add source ids
                // only. Run/stop-job actions add their job id list, repository actions add the
                // repository id, and other types add nothing.
                switch (action.getType()) {
                    case VMWARE_FAILBACK:
                    case HYPERV_FAILBACK:
                    case AWS_FAILBACK:
                    case PROXMOX_FAILBACK:
                        final List<SiteRecoveryFailbackActionDetailsContainerDto> sourceFailbackContainers =
                                action.getSiteRecoveryFailbackActionDetails().getContainers();
                        final List<SiteRecoveryFailbackActionDetailsObjectDto> sourceFailbackObjects =
                                action.getSiteRecoveryFailbackActionDetails().getObjects();

                        for (SiteRecoveryFailbackActionDetailsContainerDto container : sourceFailbackContainers) {
                            setVids.add(container.getSourceVid());
                        }

                        for (SiteRecoveryFailbackActionDetailsObjectDto object : sourceFailbackObjects) {
                            setVids.add(object.getSourceVid());
                            setVids.add(object.getSavepointVid());
                            setVids.add(object.getCredentialVid());
                            setVids.add(object.getReipCredentialVid());
                            setVids.add(object.getTargetVid());
                            setVids.add(object.getTargetLuVid());
                            setVids.add(object.getTargetStorageVid());
                            setVids.add(object.getTargetVpcVid());
                            setVids.add(object.getTargetKeyPairVid());
                            // Failback mappings are null-checked before iteration; the failover
                            // loop below iterates its mappings directly.
                            if (object.getMappings() != null) {
                                for (ComponentMappingDto cm : object.getMappings()) {
                                    setVids.add(cm.getSourceVid());
                                    setVids.add(cm.getTargetVid());
                                    setVids.add(cm.getAvailabilityZoneVid());
                                    setVids.add(cm.getSecurityGroupVids());
                                }
                            }
                        }

                        break;
                    case VMWARE_FAILOVER:
                    case HYPERV_FAILOVER:
                    case AWS_FAILOVER:
                    case PROXMOX_FAILOVER:
                        final List<SiteRecoveryFailoverActionDetailsContainerDto> sourceFailoverContainers =
                                action.getSiteRecoveryFailoverActionDetails().getContainers();
                        final List<SiteRecoveryFailoverActionDetailsObjectDto> sourceFailoverObjects =
                                action.getSiteRecoveryFailoverActionDetails().getObjects();

                        for (SiteRecoveryFailoverActionDetailsContainerDto container : sourceFailoverContainers) {
                            setVids.add(container.getSourceVid());
                        }

                        for (SiteRecoveryFailoverActionDetailsObjectDto object : sourceFailoverObjects) {
                            setVids.add(object.getSourceVid());
                            setVids.add(object.getSavepointVid());
                            setVids.add(object.getCredentialVid());
                            setVids.add(object.getReipCredentialVid());
                            setVids.add(object.getTargetVid());
                            setVids.add(object.getTargetLuVid());
                            setVids.add(object.getTargetStorageVid());
                            setVids.add(object.getTargetVpcVid());
                            setVids.add(object.getTargetKeyPairVid());

                            for (SiteRecoveryFailoverActionDetailsObjectComponentMappingDto cm : object.getMappings()) {
                                setVids.add(cm.getSourceVid());
                                setVids.add(cm.getTargetVid());
                                setVids.add(cm.getAvailabilityZoneVid());
                                setVids.add(cm.getSecurityGroupVids());
                            }
                        }

                        break;
                    case VMWARE_START_VM:
                    case VMWARE_STOP_VM:
                    case HYPERV_START_VM:
                    case HYPERV_STOP_VM:
                    case AWS_START_INSTANCE:
                    case AWS_STOP_INSTANCE:
                    case PROXMOX_START_VM:
                    case PROXMOX_STOP_VM:
                        final List<SiteRecoveryStartStopVmActionDetailsContainerDto> startStopContainers =
                                action.getSiteRecoveryStartStopVmActionDetails().getContainers();
                        final List<SiteRecoveryStartStopVmActionDetailsObjectDto> startStopObjects =
                                action.getSiteRecoveryStartStopVmActionDetails().getObjects();

                        for (SiteRecoveryStartStopVmActionDetailsContainerDto container : startStopContainers) {
                            setVids.add(container.getSourceVid());
                        }

                        for (SiteRecoveryStartStopVmActionDetailsObjectDto object : startStopObjects) {
                            setVids.add(object.getSourceVid());
                        }

                        break;
                    case RUN_JOB:
                    case STOP_JOB:
                        SiteRecoveryRunStopJobActionDetailsDto runStopJobActionDetails =
                                action.getSiteRecoveryRunStopJobActionDetails();
                        setVids.addAll(runStopJobActionDetails.getJobVidList());
                        break;
                    case ATTACH_REPOSITORY:
                    case DETACH_REPOSITORY:
                        String repositoryVid = action.getSiteRecoveryAttachDetachRepoActionDetails().getRepositoryVid();
                        setVids.add(repositoryVid);
                        break;
                    default:
                        break;
                }
            }
        }

        return setVids;
    }

    private boolean shouldIgnoreCheckTargetVid(Job job) {
        // The job's type is compared against FLASH_BOOT with equals on the constant, so a null
        // type gives false.
        return Job.TYPE.FLASH_BOOT.equals(job.getType());
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // The weight is fixed at 1 whatever the run context holds.
        return 1;
    }

    @Override
    public JobProcessLogicalStep.STEP getPostJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT;
    }
}
