/*
 * Stand-in for vCloud Director and the vCenters attached to it: vCenters hold VMs by MOR, vApps hold
 * the imported VMs, and every operation is a task. Tasks finish when submitted (in error if a failure
 * was asked for with failNextTask), or, after holdTasks(true), stay running until completeTask or
 * failTask. Missing entities answer 404, refused requests 400. All state is in memory.
 */
package com.company.product.libs.vcloud.service;

import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.call.composeVApp.RecomposeVAppRequest;
import com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp.ImportVmIntoExistingVAppRequest;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants.TASK_RESULT;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InMemoryVcloudDirector implements VcloudService.Api, VcloudService.Connector, VirtualMachineService.VcenterConnector {
	public static class Vcenter {
		final String host;
		final Map<String, String> vms = new LinkedHashMap<>();

		Vcenter(String host) {
			this.host = host;
		}
	}

	public static class Vm {
		public final String uuid = UUID.randomUUID().toString();
		public String name;
		public final String moref;
		public List<String> networks = new ArrayList<>();
		public final Map<String, String> metadata = new LinkedHashMap<>();

		Vm(String name, String moref) {
			this.name = name;
			this.moref = moref;
		}
	}

	public static class VApp {
		public final String uuid = UUID.randomUUID().toString();
		public final String name;
		final String vdcUuid;
		final boolean autoNature;
		public final List<String> networks = new ArrayList<>();
		public final List<Vm> vms = new ArrayList<>();

		VApp(String name, String vdcUuid, boolean autoNature) {
			this.name = name;
			this.vdcUuid = vdcUuid;
			this.autoNature = autoNature;
		}
	}

	private interface Effect {
		void apply() throws IOException;
	}

	private static final Object LOCK = new Object();
	private static final Map<String, Vcenter> VCENTERS = new LinkedHashMap<>();
	private static final Map<String, VApp> VAPPS = new LinkedHashMap<>();
	private static final Map<String, Task> TASKS = new LinkedHashMap<>();
	private static final Map<String, Effect> PENDING = new LinkedHashMap<>();
	private static boolean hold;
	private static String failNext;

	// ---- the host's own console: what an administrator or a test does on it

	public static void addVcenter(String vcUuid, String host) {
		synchronized (LOCK) {
			VCENTERS.put(vcUuid, new Vcenter(host));
		}
	}

	public static void addVcenterVm(String vcUuid, String moref, String name) {
		synchronized (LOCK) {
			VCENTERS.get(vcUuid).vms.put(moref, name);
		}
	}

	public static boolean vcenterHasVm(String vcUuid, String moref) {
		synchronized (LOCK) {
			return VCENTERS.get(vcUuid).vms.containsKey(moref);
		}
	}

	public static VApp addVApp(String vdcUuid, String name, String... networks) {
		synchronized (LOCK) {
			VApp vApp = new VApp(name, vdcUuid, false);
			vApp.networks.addAll(List.of(networks));
			VAPPS.put(vApp.uuid, vApp);
			return vApp;
		}
	}

	/** What vCloud does on its own for a vCenter VM it finds: wraps it in an auto-discovered vApp named after it. */
	public static VApp autoDiscover(String vdcUuid, String vcUuid, String moref) {
		synchronized (LOCK) {
			String name = VCENTERS.get(vcUuid).vms.get(moref);
			VApp vApp = new VApp(name, vdcUuid, true);
			vApp.vms.add(new Vm(name, moref));
			VAPPS.put(vApp.uuid, vApp);
			return vApp;
		}
	}

	public static VApp vApp(String uuid) {
		synchronized (LOCK) {
			return VAPPS.get(uuid);
		}
	}

	public static void removeVApp(String uuid) {
		synchronized (LOCK) {
			VAPPS.remove(uuid);
		}
	}

	public static void holdTasks(boolean held) {
		synchronized (LOCK) {
			hold = held;
		}
	}

	public static void failNextTask(String message) {
		synchronized (LOCK) {
			failNext = message;
		}
	}

	public static void completeTask(String taskId) {
		synchronized (LOCK) {
			finish(TASKS.get(taskId), PENDING.remove(taskId), null);
		}
	}

	public static void failTask(String taskId, String message) {
		synchronized (LOCK) {
			PENDING.remove(taskId);
			finish(TASKS.get(taskId), null, message);
		}
	}

	// ---- the API

	@Override
	public VcloudService.Api connect(String host, String username, String password) {
		// Host, username and password are ignored, so any login succeeds and every instance shares
		// the same static state. Real vCloud Director rejects a login with wrong credentials.
		return new InMemoryVcloudDirector();
	}

	private static void finish(Task task, Effect effect, String failure) {
		if (failure == null && effect != null) {
			try {
				effect.apply();
			} catch (IOException e) {
				failure = e.getMessage();
			}
		}
		task.setStatus(failure == null ? TASK_RESULT.SUCCESS.getKey() : TASK_RESULT.ERROR.getKey());
		task.setError(failure == null ? null : new TaskError(failure, 500));
	}

	private static Task submit(String operation, String ownerUuid, Effect effect) {
		Task task = new Task().setId(UUID.randomUUID().toString()).setOperation(operation).setOwnerUuid(ownerUuid)
				.setStatus(TASK_RESULT.RUNNING.getKey());
		TASKS.put(task.getId(), task);
		if (hold) {
			PENDING.put(task.getId(), effect);
		} else {
			String failure = failNext;
			failNext = null;
			finish(task, effect, failure);
		}
		return copy(task);
	}

	private static Task copy(Task task) {
		return new Task().setId(task.getId()).setOperation(task.getOperation()).setOwnerUuid(task.getOwnerUuid())
				.setStatus(task.getStatus()).setError(task.getError() == null ? null : new TaskError(task.getError().getMessage(), task.getError().getStatusCode()));
	}

	private static VApp existingVApp(String uuid) throws VcloudDirectorIoException {
		VApp vApp = VAPPS.get(uuid);
		if (vApp == null) {
			throw new VcloudDirectorIoException(404, "vApp " + uuid + " not found");
		}
		return vApp;
	}

	private static Vm existingVm(String uuid) throws VcloudDirectorIoException {
		for (VApp vApp : VAPPS.values()) {
			for (Vm vm : vApp.vms) {
				if (vm.uuid.equals(uuid)) {
					return vm;
				}
			}
		}
		throw new VcloudDirectorIoException(404, "VM " + uuid + " not found");
	}

	private static VmRecord record(VApp vApp, Vm vm) {
		return new VmRecord().setId("urn:vcloud:vm:" + vm.uuid).setName(vm.name).setMoref(vm.moref).setContainerUuid(vApp.uuid)
				.setContainerName(vApp.name);
	}

	@Override
	public List<VAppRecord> queryVApps(String vdcUuid) {
		synchronized (LOCK) {
			return VAPPS.values().stream().filter(v -> v.vdcUuid.equals(vdcUuid))
					.map(v -> new VAppRecord().setId("urn:vcloud:vapp:" + v.uuid).setName(v.name).setVdcUuid(v.vdcUuid).setAutoNature(v.autoNature))
					.toList();
		}
	}

	@Override
	public VAppDetails getVApp(String vappUuid) {
		synchronized (LOCK) {
			VApp vApp = VAPPS.get(vappUuid);
			if (vApp == null) {
				return null;
			}
			VAppDetails details = new VAppDetails().setId("urn:vcloud:vapp:" + vApp.uuid).setName(vApp.name);
			details.getNetworkNames().addAll(vApp.networks);
			vApp.vms.forEach(vm -> details.getVms().add(record(vApp, vm)));
			return details;
		}
	}

	@Override
	public List<VmRecord> queryVmsByMoref(String moref) {
		synchronized (LOCK) {
			List<VmRecord> found = new ArrayList<>();
			VAPPS.values().forEach(v -> v.vms.stream().filter(vm -> moref.equals(vm.moref)).forEach(vm -> found.add(record(v, vm))));
			return found;
		}
	}

	@Override
	public List<Task> queryRunningTasks(String entityUuid) {
		synchronized (LOCK) {
			return TASKS.values().stream().filter(t -> entityUuid.equals(t.getOwnerUuid()) && !TASK_RESULT.of(t.getStatus()).isFinished())
					.map(InMemoryVcloudDirector::copy).toList();
		}
	}

	@Override
	public Task getTask(String taskId) throws IOException {
		synchronized (LOCK) {
			Task task = TASKS.get(taskId);
			if (task == null) {
				throw new VcloudDirectorIoException(404, "task " + taskId + " not found");
			}
			return copy(task);
		}
	}

	@Override
	public Task importVm(ImportVmIntoExistingVAppRequest request) throws IOException {
		synchronized (LOCK) {
			VApp target = existingVApp(request.getVappUuid());
			Vcenter vcenter = VCENTERS.get(request.getVcUuid());
			if (vcenter == null || !vcenter.vms.containsKey(request.getVmMoref())) {
				throw new VcloudDirectorIoException(400, "VM " + request.getVmMoref() + " not found in vCenter " + request.getVcUuid());
			}
			if (!queryVmsByMoref(request.getVmMoref()).isEmpty()) {
				throw new VcloudDirectorIoException(400, "VM " + request.getVmMoref() + " is already imported");
			}
			return submit("vappImportVm", target.uuid, () -> existingVApp(target.uuid).vms.add(new Vm(request.getVmName(), request.getVmMoref())));
		}
	}

	@Override
	public Task recompose(RecomposeVAppRequest request) throws IOException {
		synchronized (LOCK) {
			VApp source = existingVApp(request.getSourceVappUuid());
			VApp target = existingVApp(request.getVappUuid());
			return submit("vappRecomposeVms", target.uuid, () -> {
				for (Vm vm : source.vms) {
					vm.name = request.getVmName();
					existingVApp(target.uuid).vms.add(vm);
				}
				source.vms.clear();
				if (request.isSourceDelete()) {
					VAPPS.remove(source.uuid);
				}
			});
		}
	}

	@Override
	public Task reconfigureVm(String vmUuid, String name, List<String> networkNames) throws IOException {
		synchronized (LOCK) {
			Vm vm = existingVm(vmUuid);
			return submit("vappUpdateVm", vmUuid, () -> {
				vm.name = name;
				vm.networks = new ArrayList<>(networkNames);
			});
		}
	}

	@Override
	public Task setVmMetadata(String vmUuid, Map<String, String> metadata) throws IOException {
		synchronized (LOCK) {
			Vm vm = existingVm(vmUuid);
			return submit("metadataUpdate", vmUuid, () -> vm.metadata.putAll(metadata));
		}
	}

	@Override
	public Task deleteVApp(String vappUuid) throws IOException {
		synchronized (LOCK) {
			existingVApp(vappUuid);
			return submit("vdcDeleteVapp", vappUuid, () -> VAPPS.remove(vappUuid));
		}
	}

	@Override
	public Task deleteVm(String vmUuid) throws IOException {
		synchronized (LOCK) {
			Vm vm = existingVm(vmUuid);
			return submit("vappDeleteVm", vmUuid, () -> VAPPS.values().forEach(v -> v.vms.remove(vm)));
		}
	}

	@Override
	public void destroyVm(HostInfo vcenter, String vmMoref) throws IOException {
		synchronized (LOCK) {
			for (Vcenter vc : VCENTERS.values()) {
				if (vc.host.equals(vcenter.getHost()) && vc.vms.remove(vmMoref) != null) {
					VAPPS.values().forEach(v -> v.vms.removeIf(vm -> vmMoref.equals(vm.moref)));
					return;
				}
			}
			throw new IOException("VM " + vmMoref + " not found on vCenter " + vcenter.getHost());
		}
	}

	@Override
	public void close() {
	}
}
