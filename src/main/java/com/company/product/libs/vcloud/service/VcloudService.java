/*
 * Wraps one vCloud Director Api session, obtained through a ServiceLoader Connector. Calls that
 * start work return a TaskResponse: a 400 answer becomes an error response and any other failure
 * is thrown. The waits poll the Api until a task finishes or until the vApp and VDC have no
 * running tasks, and they stop early on a stop request or at the timeout. The lookups find vApps
 * and VMs by MOR or by name. Every call goes through the one Api, which close ends.
 */
package com.company.product.libs.vcloud.service;

import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.service.call.composeVApp.RecomposeVAppRequest;
import com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp.ImportVmIntoExistingVAppRequest;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants.TASK_RESULT;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * A session with one vCloud Director. The calls go through its Api; waits poll every
 * vcloud.poll.ms (default 5 s) up to vcloud.wait.timeout.ms (default 1 h).
 */
public class VcloudService implements AutoCloseable {
	/** The REST calls of a vCloud Director session. A 400 answer is a rejected request, other errors are failures. */
	public interface Api extends AutoCloseable {
		List<VAppRecord> queryVApps(String vdcUuid) throws IOException;

		/** Null when there is no such vApp. */
		VAppDetails getVApp(String vappUuid) throws IOException;

		/** The VMs in all vApps with the given MOR. */
		List<VmRecord> queryVmsByMoref(String moref) throws IOException;

		/** Tasks not finished yet whose owner is the entity. */
		List<Task> queryRunningTasks(String entityUuid) throws IOException;

		/**
		 * Fetched again on every round of waitForTask.
		 */
		Task getTask(String taskId) throws IOException;

		/**
		 * The task-starting calls return the started task. Rejections surface as
		 * VcloudDirectorIoException, which the wrappers below handle.
		 */
		Task importVm(ImportVmIntoExistingVAppRequest request) throws IOException;

		Task recompose(RecomposeVAppRequest request) throws IOException;

		Task reconfigureVm(String vmUuid, String name, List<String> networkNames) throws IOException;

		Task setVmMetadata(String vmUuid, Map<String, String> metadata) throws IOException;

		Task deleteVApp(String vappUuid) throws IOException;

		Task deleteVm(String vmUuid) throws IOException;

		@Override
		void close();
	}

	public interface Connector {
		Api connect(String host, String username, String password) throws IOException;
	}

	/**
	 * Every call of this service shares this session, and close ends it.
	 */
	private final Api api;

	/**
	 * Takes an Api that is already connected. connect builds one through ServiceLoader.
	 */
	public VcloudService(Api api) {
		this.api = api;
	}

	public static VcloudService connect(String host, String username, String password) throws IOException {
		// The first Connector found is used. When none is registered an IOException is thrown.
		Connector connector = ServiceLoader.load(Connector.class).findFirst()
				.orElseThrow(() -> new IOException("No vCloud Director connector available"));
		return new VcloudService(connector.connect(host, username, password));
	}

	private static long pollMs() {
		// Read from a system property on each call. A missing or unparseable value gives 5000 ms.
		return Long.getLong("vcloud.poll.ms", 5000);
	}

	private static long timeoutMs() {
		// 3600_000 ms is one hour, counted from the start of each wait.
		return Long.getLong("vcloud.wait.timeout.ms", 3600_000);
	}

	private static String uuidOf(String urn) {
		// Same rule as VcloudUtils.toMorId: the text after the last colon, or the whole string
		// when there is none.
		return urn == null ? null : urn.substring(urn.lastIndexOf(':') + 1);
	}

	/** Waits until no task runs on the vApp or the VDC. */
	public WaitForResourcesResponse waitForResourcesFree(String vappUuid, String vdcUuid, StopListener stop) throws IOException {
		// The deadline is fixed once at the start, so slow queries count against the timeout too.
		long end = System.currentTimeMillis() + timeoutMs();
		// Both lists must be empty. The VDC is queried only when the vApp has no running tasks, so
		// a round makes one or two queries.
		while (!api.queryRunningTasks(vappUuid).isEmpty() || !api.queryRunningTasks(vdcUuid).isEmpty()) {
			// A stop request wins over a timeout. Both are checked only while something is
			// running, so resources that are free at once give SUCCEEDED immediately.
			if (stop != null && stop.isStopped()) {
				return new WaitForResourcesResponse(WaitForResourcesResponse.STATE.STOPPED);
			}
			if (System.currentTimeMillis() >= end) {
				return new WaitForResourcesResponse(WaitForResourcesResponse.STATE.TIMED_OUT);
			}
			// Sleeps one poll interval between rounds, 5 s by default.
			Utils.sleepPeacefully(pollMs());
		}
		return new WaitForResourcesResponse(WaitForResourcesResponse.STATE.SUCCEEDED);
	}

	public WaitForTaskResponse waitForTask(Task task, StopListener stop) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs();
		// The task is fetched before the loop, so a task that has already finished returns without
		// any sleep.
		Task current = api.getTask(task.getId());
		// SUCCEEDED only means the task reached a finished status. Whether it failed must be read
		// from its status, as runTask does.
		while (!TASK_RESULT.of(current.getStatus()).isFinished()) {
			if (stop != null && stop.isStopped()) {
				// The last fetched task is returned with STOPPED and TIMED_OUT too, so callers can
				// read its status and error.
				return new WaitForTaskResponse(WaitForTaskResponse.STATE.STOPPED, current);
			}
			if (System.currentTimeMillis() >= end) {
				return new WaitForTaskResponse(WaitForTaskResponse.STATE.TIMED_OUT, current);
			}
			Utils.sleepPeacefully(pollMs());
			current = api.getTask(task.getId());
		}
		return new WaitForTaskResponse(WaitForTaskResponse.STATE.SUCCEEDED, current);
	}

	/** The auto-discovered vApp of the VDC that holds the VM with the MOR, or by name when no MOR is known. */
	public VAppRecord getAutoDiscoveredVappInVdc(String vdcUuid, String vmName, String vmMoref) throws IOException {
		// Only vApps vCloud made on its own are searched, and each one costs one getVApp call. The
		// first match in query order is returned.
		for (VAppRecord record : api.queryVApps(vdcUuid)) {
			if (!record.isAutoNature()) {
				continue;
			}
			VAppDetails details = api.getVApp(uuidOf(record.getId()));
			// A vApp that is gone by the time it is fetched is skipped.
			for (VmRecord vm : details == null ? List.<VmRecord>of() : details.getVms()) {
				// With a MOR given only the MOR is compared and the name is ignored. Otherwise the
				// VM name must match exactly.
				if (vmMoref != null ? vmMoref.equals(vm.getMoref()) : vm.getName().equals(vmName)) {
					return record;
				}
			}
		}
		return null;
	}

	public ImportVmIntoExistingVAppRequest createImportVmIntoVAppRequest(String vcUuid, String vmName, String vmMoref, String vappUuid,
			String vappName, String storageProfileUuid, String description, boolean sourceMove) {
		// Only builds the request. Nothing is sent until importVmIntoExistingVApp.
		return new ImportVmIntoExistingVAppRequest(vcUuid, vmName, vmMoref, vappUuid, vappName, storageProfileUuid, description, sourceMove);
	}

	public RecomposeVAppRequest createRecomposeVAppRequest(VAppRecord source, String vappUuid, String vappName, String storageProfileUuid,
			String description, String vmName, boolean sourceDelete) {
		// The source vApp is passed by the uuid taken from its URN.
		return new RecomposeVAppRequest(uuidOf(source.getId()), vappUuid, vappName, storageProfileUuid, description, vmName, sourceDelete);
	}

	private static TaskResponse submitted(Task task) {
		return TaskResponse.of(task);
	}

	/**
	 * Only a 400 answer becomes an error response, keeping the message and code. For example a 400
	 * yields TaskResponse.error, while a 500 is rethrown to the caller as an IOException.
	 */
	private static TaskResponse rejected(VcloudDirectorIoException e) throws VcloudDirectorIoException {
		if (e.getStatusCode() != 400) {
			throw e;
		}
		return TaskResponse.error(new TaskError(e.getMessage(), e.getStatusCode()));
	}

	/**
	 * The import, recompose, reconfigure and metadata calls share one pattern: a started task is
	 * wrapped, a 400 becomes an error response and other failures propagate.
	 */
	public TaskResponse importVmIntoExistingVApp(ImportVmIntoExistingVAppRequest request) throws IOException {
		try {
			return submitted(api.importVm(request));
		} catch (VcloudDirectorIoException e) {
			return rejected(e);
		}
	}

	public TaskResponse recomposeVApp(RecomposeVAppRequest request) throws IOException {
		try {
			return submitted(api.recompose(request));
		} catch (VcloudDirectorIoException e) {
			return rejected(e);
		}
	}

	public TaskResponse reconfigureVm(String vmUuid, String name, List<String> networkNames) throws IOException {
		try {
			return submitted(api.reconfigureVm(vmUuid, name, networkNames));
		} catch (VcloudDirectorIoException e) {
			return rejected(e);
		}
	}

	public TaskResponse setVmMetadata(String vmUuid, Map<String, String> metadata) throws IOException {
		try {
			return submitted(api.setVmMetadata(vmUuid, metadata));
		} catch (VcloudDirectorIoException e) {
			return rejected(e);
		}
	}

	/**
	 * The record's URN is reduced to its uuid before the lookup. The result is null when the vApp
	 * no longer exists.
	 */
	public VAppDetails getVAppDetails(VAppRecord record) throws IOException {
		return api.getVApp(uuidOf(record.getId()));
	}

	public List<String> getVAppNetworkNames(String vappUuid) throws IOException {
		VAppDetails details = api.getVApp(vappUuid);
		// A missing vApp gives an empty list. configureVm then sets every NIC to none.
		return details == null ? List.of() : details.getNetworkNames();
	}

	public List<VmRecord> getVmsByMoref(String vmMoref) throws IOException {
		return api.queryVmsByMoref(vmMoref);
	}

	public VmRecord getVmByVappUuidAndVmMor(String vappUuid, String vmMoref) throws IOException {
		VAppDetails details = api.getVApp(vappUuid);
		// A null MOR matches no VM, so the result is null. When several VMs share the MOR the
		// first is returned.
		return details == null ? null : details.getVms().stream().filter(vm -> vmMoref != null && vmMoref.equals(vm.getMoref())).findFirst().orElse(null);
	}

	public VmRecord getVmByVappUuidAndVmName(String vappUuid, String vmName) throws IOException {
		VAppDetails details = api.getVApp(vappUuid);
		// The first VM with exactly this name is returned. With no vApp or no match the result is
		// null.
		return details == null ? null : details.getVms().stream().filter(vm -> vmName.equals(vm.getName())).findFirst().orElse(null);
	}

	/**
	 * Unlike the other task calls, a 400 here is not turned into an error response but propagates
	 * as an exception.
	 */
	public TaskResponse deleteVapp(String vappUuid) throws IOException {
		return submitted(api.deleteVApp(vappUuid));
	}

	public TaskResponse deleteVm(String vmUuid) throws IOException {
		return submitted(api.deleteVm(vmUuid));
	}

	@Override
	public void close() {
		// Ends the Api session. The service cannot be used afterwards.
		api.close();
	}
}
