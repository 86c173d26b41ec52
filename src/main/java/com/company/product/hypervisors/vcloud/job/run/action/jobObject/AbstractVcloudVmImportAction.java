/*
 * Base for job-object actions that bring a recovered VM into vCloud Director. Subclasses check
 * that the source is a VM, read the NIC networks and metadata the backup kept, and then
 * reconfigure the VM and restore its metadata. Each vCloud change goes through runTask, which
 * submits the task, waits for it and turns a rejection, a stop, a timeout or a failed status into
 * a JobRunnerException. resolveBlockedEntities builds the message part naming the vApps that
 * already hold a MOR.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/** What the actions that bring a recovered vCenter VM into vCloud Director share. */
public abstract class AbstractVcloudVmImportAction extends AbstractJobObjectAction {
	/** A NIC whose network the target vApp lacks is left unconnected. */
	public static final String NO_NETWORK = "none";

	/**
	 * Injected by Spring, so subclasses must be created as Spring beans for these fields to be
	 * set.
	 */
	@Autowired
	protected EventRenderingService eventRenderingService;

	@Autowired
	protected VirtualMachineService virtualMachineService;

	/**
	 * These actions report their work as the RECOVERY_VMS job type.
	 */
	protected Enum<?> getActivityType() {
		return Job.TYPE.RECOVERY_VMS;
	}

	protected void assertSourceTypeIsVm(BackupObject.SOURCE_TYPE sourceType) {
		if (sourceType != BackupObject.SOURCE_TYPE.VM) {
			// The message gets the concrete action's class name and the source type that was
			// refused.
			throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.execution.jo.action.source.not.vm", getClass().getSimpleName(), sourceType));
		}
	}

	/** The NIC networks and metadata the backup kept for the VM; empty when it kept none. */
	protected VmMetadata getVmMetadata(Job job, SourceObject sourceObject, BackupObject sourceItem) {
		// The metadata is stored as JSON text. A null field, or JSON that parses to null, leads to
		// the default below.
		VmMetadata metadata = sourceItem.getVmMetadata() == null ? null
				: SerializationUtils.getSharedGsonInstance().fromJson(sourceItem.getVmMetadata(), VmMetadata.class);
		// The result is never null, so callers can iterate its NIC networks and metadata map
		// directly.
		return metadata == null ? new VmMetadata() : metadata;
	}

	/**
	 * Returns an empty list when the vApp is not found, because VcloudService.getVAppNetworkNames
	 * does so.
	 */
	protected List<String> getVappNetworks(VcloudService vCloudService, String vAppUuid) throws Exception {
		return vCloudService.getVAppNetworkNames(vAppUuid);
	}

	/** Gives the imported VM its target name and connects its NICs to the vApp networks of the same names. */
	protected void configureVm(JobObjectRunContext context, SourceObject sourceObject, VcloudService vCloudService, VirtualDatacenter vdc,
			Vapp vApp, String vmUuid, VmMetadata vmMetadata, List<String> vAppNetworkNames) throws Exception {
		// One entry per backed-up NIC, kept in the backup's order.
		List<String> nics = new ArrayList<>();
		for (String network : vmMetadata.getNicNetworks()) {
			// For example, NICs on LAN and DMZ with a vApp that has only LAN give [LAN, none].
			nics.add(vAppNetworkNames.contains(network) ? network : NO_NETWORK);
		}
		// The rename and the NIC connections are applied in one vCloud task.
		runTask(context, vCloudService, vCloudService.reconfigureVm(vmUuid, sourceObject.getTargetName(), nics),
				"vcloud.services.job.execution.jo.action.configure.vm", sourceObject.getTargetName());
	}

	protected void recoverVmMetadata(JobObjectRunContext context, SourceObject sourceObject, VcloudService vCloudService, VirtualDatacenter vdc,
			Vapp vApp, String vmUuid, VmMetadata vmMetadata) throws Exception {
		// No task is submitted when the backup kept no metadata entries.
		if (!vmMetadata.getMetadata().isEmpty()) {
			runTask(context, vCloudService, vCloudService.setVmMetadata(vmUuid, vmMetadata.getMetadata()),
					"vcloud.services.job.execution.jo.action.recover.metadata", sourceObject.getTargetName());
		}
	}

	/**
	 * Shared by configureVm and recoverVmMetadata. failedKey is the message key used for every
	 * failure, formatted with the VM name and a reason.
	 */
	private void runTask(JobObjectRunContext context, VcloudService vCloudService, TaskResponse response, String failedKey, String vmName) throws Exception {
		// An error response means vCloud Director answered 400 to the submission, so there is no
		// task to wait for.
		if (response.isError()) {
			throw new JobRunnerException(Lang.get(failedKey, vmName, response.getTaskError().getMessage()));
		}
		// The job's stop flag is passed in, so stopping the job ends the wait early with STOPPED.
		WaitForTaskResponse done = vCloudService.waitForTask(response.getTask(), context::isStopped);
		// waitForTask reports SUCCEEDED for any finished task, so the task's own status must also
		// be the success key. STOPPED and TIMED_OUT count as failures too.
		if (done.getState() != WaitForTaskResponse.STATE.SUCCEEDED
				|| !VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey().equals(done.getTask().getStatus())) {
			// The reason is the task's error text when it has one, otherwise the wait state name,
			// such as TIMED_OUT.
			String reason = done.getTask().getError() != null ? done.getTask().getError().getMessage() : done.getState().name();
			throw new JobRunnerException(Lang.get(failedKey, vmName, reason));
		}
	}

	/** Names the vApps that already hold the VM with the MOR, which keeps vCloud from importing it; null when none do. */
	protected String resolveBlockedEntities(VcloudService vCloudService, String vmMorRef) throws Exception {
		// A VM without a MOR is not looked up and so never counts as blocked.
		List<VmRecord> holders = vmMorRef == null ? List.of() : vCloudService.getVmsByMoref(vmMorRef);
		if (holders.isEmpty()) {
			return null;
		}
		// The text starts with a space so it can be appended to another message. Container names
		// are joined as in vAppA, vAppB.
		return " " + Lang.get("vcloud.services.job.execution.jo.action.import.vm.blocked",
				holders.stream().map(VmRecord::getContainerName).collect(Collectors.joining(", ")));
	}
}
