/*
 * Recovers a backed-up VM into an existing vApp as one job-object step. `run` checks the job type
 * and source, then `runInternal` either emulates the import outside production mode or waits for
 * the target vApp to be free, imports or recomposes the VM into it, waits for the resulting task,
 * configures the VM and records it as the source object's target. The `isSuccess` flag links the
 * two phases: it is set only after a full import or emulation, and while it is still false
 * `postRun` resolves the same objects again and removes what the failed attempt may have left
 * behind. Each `VcloudService` opened is closed in a `finally` block.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.emulation.plugin.vcloud.discovery.VcloudDiscoveryEmulator;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex135;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex136;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.service.call.composeVApp.RecomposeVAppRequest;
import com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp.ImportVmIntoExistingVAppRequest;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so the `isSuccess` value written by one
 * job object's run is read only by that instance's `postRun`.
 */
@Component(ImportVmToExistingVapp.BEAN_NAME)
@Scope(value = "prototype")
public class ImportVmToExistingVapp extends AbstractVcloudVmImportAction implements SupportsMainJoRun, SupportsPostJoRun
{
    public static final String BEAN_NAME = "VcloudImportVmToExistingVapp";
    /**
     * Starts false and is set only at the end of `runInternal` and in `emulateImport`. A failure,
     * a timeout or a stopped run leaves it false, which makes `postRun` run the cleanup.
     */
    private boolean isSuccess = false;

    @Autowired
    private VcloudDiscoveryEmulator vcloudDiscoveryEmulator;

    /**
     * Both `run` and `postRun` reject any job whose type is not `RECOVERY_VMS`.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        // `runInternal` catches its own errors, so this catch mainly sees failures from validation
        // and lookups. These are returned as a plain failed response, without the
        // `canRetry(false)` flag that `runInternal` sets.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            // first, get all the objects we need
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            assertSourceTypeIsVm(sourceItem.getSourceType());

            // The job, source item and source object are resolved here and passed down, so
            // `runInternal` does not look them up again.
            return runInternal(jobObjectRunContext, job, sourceItem, sourceObject);


        } catch (Throwable t) {

            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);

        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request)
    {
        VcloudService vCloudService = null;
        try {
            // Cleanup runs only when the main phase did not succeed. The request carries only the
            // context, so every object `runInternal` used is resolved again here.
            if (!isSuccess) {
                // first, get all the objects we need
                JobObjectRunContext jobObjectRunContext = request.getContext();
                Job job = gr.reattach(jobObjectRunContext.getJob());
                assertSupportedJob(job, SUPPORTED_JOB_TYPE);

                SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
                BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

                assertSourceTypeIsVm(sourceItem.getSourceType());

                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

                Vapp vApp = InventoryUtils.getExisting(gr, ((JobObject) sourceObject).getTargetVappVid());
                VirtualDatacenter vdc = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
                VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());
                VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());
                // The vCenter MOR of the recovered VM comes from the recovery action state, keyed
                // by the source vid. If it is null, `runCleanup` skips the vCenter-side destroy.
                String vmMorRef = jobRunContext.getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap().get(sourceObject.getSourceVid());
                String recoveredVmName = sourceObject.getTargetName();

                vCloudService = VcloudUtils.createVcloudService(di);
                // The same lookup as in `runInternal`. It lets cleanup find an auto-discovered
                // vApp that still holds the VM when the recompose path did not finish.
                VAppRecord discoveredVapp = vCloudService.getAutoDiscoveredVappInVdc(vdc.getUuid(), sourceObject.getTargetName(), vmMorRef);
                runCleanup(vCloudService, vc, vdc, vApp, vmMorRef, recoveredVmName, discoveredVapp);
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        // Reports success whatever happened above; cleanup failures only reach the alerter.
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Any `Throwable` in this method becomes a failed response that may not be retried. The
     * service opened here is closed in the `finally` block, whichever way the method returns.
     */
    private RunJobObjectActionResponse runInternal(JobObjectRunContext jobObjectRunContext, Job job, BackupObject sourceItem, SourceObject sourceObject)
    {
        VcloudService vCloudService = null;
        try {

            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

            Vapp vApp = InventoryUtils.getExisting(gr, ((JobObject) sourceObject).getTargetVappVid());
            VirtualDatacenter vdc = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            // The storage profile is chosen from the source object by `VcloudJobUtils` and is
            // passed to both the import and the recompose request.
            VdcStorageProfile vdcStorageProfile = InventoryUtils.getExisting(gr, VcloudJobUtils.resolveStorageVidBySourceObject(sourceObject));
            VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());
            VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());
            String vmMorRef = jobRunContext.getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap().get(sourceObject.getSourceVid());

            // Outside production mode no vCloud call is made; the target VM is registered through
            // the discovery emulator instead.
            if (!VersionService.isProductionMode()) {
                return emulateImport(sourceObject, di, vmMorRef);
            }

            // Read before the service is opened; `configureVm` and `recoverVmMetadata` both use it
            // after the import.
            VmMetadata vmMetadata = getVmMetadata(job, sourceObject, sourceItem);

            vCloudService = VcloudUtils.createVcloudService(di);

            // Blocks until the target vApp and the VDC are free, checking `isStopped` on the
            // context so a stop request ends the wait.
            WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(),
                    jobObjectRunContext::isStopped);
            // A timeout raises an `EventJoex136` alarm naming the busy vApp and then fails the
            // step.
            if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
                JobTypeDescriptor descriptor = eventRenderingService.describe(getActivityType(), job.getHvType(), null);
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex136(job, sourceItem, vApp, descriptor));
                throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName()));
            }
            // Returning stopped leaves `isSuccess` false, so `postRun` will still clean up.
            if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
                return RunJobObjectActionResponse.stopped();
            }

            TaskResponse vAppTaskResponse = null;
            VAppRecord discoveredVapp = vCloudService.getAutoDiscoveredVappInVdc(vdc.getUuid(),sourceObject.getTargetName(), vmMorRef);
            // With no auto-discovered vApp, the VM is imported from vCenter by its MOR straight
            // into the target vApp. If vCloud has already wrapped the VM in an auto-discovered
            // vApp, found by VDC, target name and MOR, that vApp is recomposed into the target
            // instead.
            if (discoveredVapp == null) {
                ImportVmIntoExistingVAppRequest importRequest = vCloudService.createImportVmIntoVAppRequest(vc.getVcloudUuid(),
                        sourceObject.getTargetName(), vmMorRef, vApp.getUuid(), vApp.getName(),
                        vdcStorageProfile.getUuid(), null, true);

                try {
                    vAppTaskResponse = vCloudService.importVmIntoExistingVApp(importRequest);
                } catch (VcloudDirectorIoException ex) {
                    String currentMessage = Utils.getDescription(ex);
                    String blockedEntitiesMessage = resolveBlockedEntities(vCloudService, vmMorRef);
                    if (blockedEntitiesMessage != null) {
                        throw new JobRunnerException(currentMessage + blockedEntitiesMessage);
                    }
                    throw new JobRunnerException(currentMessage);
                }
            } else {
                RecomposeVAppRequest recomposeRequest = vCloudService.createRecomposeVAppRequest(discoveredVapp, vApp.getUuid(), vApp.getName(),
                        vdcStorageProfile.getUuid(), null, sourceObject.getTargetName(), true);
                vAppTaskResponse = vCloudService.recomposeVApp(recomposeRequest);
            }
            // The submit result has three outcomes: an error raises an alarm and fails, a success
            // is waited on, and anything else throws `FeatureNotSupportedException`, which the
            // catch below turns into a failed response.
            if (vAppTaskResponse.isError()) {
                raiseAlarm(vAppTaskResponse.getTaskError(), job, sourceItem);
                alerter.error(vAppTaskResponse.getTaskError().getMessage());
                throw new JobRunnerException(vAppTaskResponse.getTaskError().getMessage());
            } else if (vAppTaskResponse.isSuccess()) {
                WaitForTaskResponse taskResponse = vCloudService.waitForTask(vAppTaskResponse.getTask(),
                        jobObjectRunContext::isStopped);
                // The task wait also polls `isStopped`. Both the timeout and the stop leave
                // `isSuccess` false.
                if (taskResponse.getState() == WaitForTaskResponse.STATE.TIMED_OUT) {
                    throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.vapp.timeout", vApp.getName()));
                }
                if (taskResponse.getState() == WaitForTaskResponse.STATE.STOPPED) {
                    return RunJobObjectActionResponse.stopped();
                }
                Task importTask = taskResponse.getTask();
                // The task's final status string is compared with the SUCCESS key; any other
                // status goes to the error branch.
                if (importTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey())) {
                    // The VM is looked up again inside the target vApp by its MOR, because the
                    // task result alone does not give the VM record. Its id is then converted by
                    // `toMorId` for the later calls.
                    VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmMor(vApp.getUuid(), vmMorRef);
                    if (vmRecord == null) {
                        throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
                    }
                    String vmUuid = VcloudUtils.toMorId(vmRecord.getId());
                    // The vApp network names are read first so `configureVm` can attach the VM to
                    // them. Metadata recovery and the inventory update follow only after
                    // configuration succeeds.
                    List<String> vAppNetworkNames = getVappNetworks(vCloudService, vApp.getUuid());
                    configureVm(jobObjectRunContext, sourceObject, vCloudService, vdc, vApp, vmUuid, vmMetadata,
                            vAppNetworkNames);

                    recoverVmMetadata(jobObjectRunContext, sourceObject, vCloudService, vdc, vApp, vmUuid, vmMetadata);

                    analyzeTargetObject(sourceObject, vCloudService, vApp, vmMorRef);
                } else {
                    // The task error's message is normalised and written back into the error
                    // object, so the alarm and the thrown exception carry the same text.
                    if (importTask.getError() != null) {
                        String fixErrorMessage = VcloudJobUtils.fixErrorMessage(importTask.getError().getMessage());
                        importTask.getError().setMessage(fixErrorMessage);
                        raiseAlarm(importTask.getError(), job, sourceItem);

                        throw new JobRunnerException(importTask.getError().getMessage());
                    } else {
                        throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.vapp", sourceObject.getTargetName(), vApp.getName()));
                    }
                }
            } else {
                throw new FeatureNotSupportedException("unsupported state");
            }

            // Reached only after import, configuration, metadata recovery and inventory update
            // have all passed, which stops `postRun` from deleting the result.
            isSuccess =true;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures here are never retried; `postRun` is left to undo partial work.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }

            }
        }
    }

    /**
     * Gives the source object an emulated target VM and marks the step successful, so `postRun`
     * does nothing.
     */
    RunJobObjectActionResponse emulateImport(SourceObject sourceObject, VcloudDiscoveryItem di, String vmMorRef) throws Exception
    {
        // An existing MOR is reused; otherwise the id is built from the source object id. For
        // example, id 42 gives `"vm-emu-vcd-recovered-42"`.
        String morId = vmMorRef != null ? vmMorRef : "vm-emu-vcd-recovered-" + sourceObject.getId();
        VirtualMachine targetItem = vcloudDiscoveryEmulator.accountEmulated(morId, di);
        final String targetVid = InventoryTypeService.toVid(targetItem);
        // Inside the `write` lambda, a reattached copy of the source object receives the target
        // vid, has its edit changes applied and is saved.
        gr.write(() -> {
            SourceObject jo = gr.reattach(sourceObject);
            jo.setTargetVid(targetVid);
            jo.applyEditChanges();
            gr.save(jo);
        });
        isSuccess = true;
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Registers the imported VM in inventory through `virtualMachineService.store` and links it to
     * the source object as its target vid. Any failure, including the missing-VM checks, is
     * rethrown wrapped in a `JobRunnerException`.
     */
    private VirtualMachine analyzeTargetObject(SourceObject sourceObject, VcloudService vCloudService, Vapp vApp, String vmMorRef) throws Exception
    {
        try {
            VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmMor(vApp.getUuid(), vmMorRef);
            if (vmRecord == null) {
                throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
            }
            VirtualMachine targetItem = virtualMachineService.store(vmRecord, vApp);
            if (targetItem != null) {
                targetItem = gr.reattach(targetItem);
                sourceObject.setTargetVid(InventoryTypeService.toVid(targetItem));
                gr.save(sourceObject);
            }
            // If `store` returned null, an existing target vid can still satisfy this check; only
            // with neither does the step fail.
            if (sourceObject.getTargetVid() == null) {
                throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
            }
            // Applies the pending edit changes on a reattached copy after the target vid was saved
            // above.
            gr.write(() -> {
                SourceObject jo = gr.reattach(sourceObject);
                jo.applyEditChanges();
                gr.save(jo);
            });
            return targetItem;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Removes leftovers of a failed import in three independent steps: the auto-discovered vApp,
     * the VM in the target vApp found by name, and the VM on the vCenter side. The first two each
     * catch their own exceptions, so one failing step does not stop the rest.
     */
    private void runCleanup(VcloudService vCloudService, VirtualCenter vc, VirtualDatacenter vdc, Vapp vApp, String vmMorRef, String recoveredVmName, VAppRecord discoveredVapp)
    {
        if (vCloudService != null) {
            if (discoveredVapp != null) {
                try {
                    VAppDetails vAppDetails = vCloudService.getVAppDetails(discoveredVapp);
                    if (vAppDetails != null) {

                        // A null stop callback means this wait cannot be interrupted by a job
                        // stop.
                        WaitForResourcesResponse response = vCloudService.waitForResourcesFree(
                                VcloudUtils.toMorId(vAppDetails.getId()), vdc.getUuid(), null);
                        // The vApp is deleted only once its resources are free; on timeout it is
                        // left in place.
                        if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED) {
                            vCloudService.deleteVapp(VcloudUtils.toMorId(vAppDetails.getId()));
                        }
                    }
                } catch (Exception ex) {
                    alerter.error(ex);
                }
            }
            if (recoveredVmName != null) {
                try {
                    // The VM is found by its recovered name rather than by MOR, so it can be found
                    // even though the MOR-based lookup in the import path never ran.
                    VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmName(vApp.getUuid(), recoveredVmName);
                    if (vmRecord != null) {
                        WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(),
                                vdc.getUuid(), null);
                        if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED) {
                            vCloudService.deleteVm(VcloudUtils.toMorId(vmRecord.getId()));
                        }
                    }
                } catch (Exception ex) {
                    alerter.error(ex);
                }
            }
        }
        // Needs both the MOR and the vCenter. Only `VirtualMachineServiceException` is caught
        // here; other errors propagate to the catch in `postRun`.
        if (vmMorRef != null && vc != null) {
            try {
                virtualMachineService.destroyVmOnVcenterSide(vmMorRef, VcloudUtils.toHostInfo(vc));
            } catch (VirtualMachineServiceException ex) {
                alerter.error(ex);
            }
        }
    }

    /**
     * A null task error raises no alarm. Otherwise an `EventJoex135` carrying the error message
     * and the activity descriptor is sent as a job alarm.
     */
    private void raiseAlarm(TaskError taskError, Job job, Identifiable sourceItem)
    {
        if (taskError != null) {
            alerter.alarmError(EventConstants.SOURCE.JOB,
                    new EventJoex135(job, sourceItem,
                    taskError.getMessage(),
                    eventRenderingService.describe(getActivityType(),
                    job.getHvType(), null)));
        }
    }
}
