/*
 * Runs a site recovery "run script" action against the local server, a remote Linux or Windows
 * host, or a VMware, Proxmox, Hyper-V or EC2 virtual machine. run resolves the credential and the
 * target addresses, and runScript then dispatches on the target type to one executor. Linux
 * targets go over SSH and Windows targets go through a temporarily installed agent, while VMware
 * and Proxmox guests use their hypervisor's in-guest execution. Every outcome ends in
 * handleSucceededAction, handleStoppedAction or handleFailedAction, and a stop request takes
 * precedence over a failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.job.run.action.guest.GuestOperationService;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr19;
import com.company.product.services.job.run.processing.service.script.LocalExecutableRunService;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoveryRunScriptAction extends AbstractRunSiteRecoveryAction {
    /**
     * Injected collaborators, one for each execution route; the qualifiers pick the VMware,
     * Proxmox and Windows agent implementations.
     */
    @Autowired
    private LocalExecutableRunService localExecutableRunService;
    @Autowired
    @Qualifier("VmwareScriptExecution")
    private ScriptExecution vmwareScriptExecution;
    @Autowired
    @Qualifier("ProxmoxGuestOperationService")
    private GuestOperationService proxmoxGuestOperationService;
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Only exit code 0 counts as success; every executor maps a missing or unknown code to a
     * failure.
     */
    private static final int SUCCESS_EXIT_VALUE = 0;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryRunScriptActionDetails actionDetails = request.getSiteRecoveryActionWithDetails()
                .getSiteRecoveryRunScriptActionDetails();
        // The stop flag is checked before any credential lookup or network work.
        if (isStopped(request)) {
            return handleStoppedAction(request);
        }

        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = gr.reattach(action.getJob());
        Credential credential;
        // A stored credential is used when the action references one; otherwise a password
        // credential is built from the inline username and password.
        if (actionDetails.getCredentialVid() != null) {
            credential = InventoryUtils.get(gr, actionDetails.getCredentialVid());
        } else {
            credential = new Credential()
                    .setUsername(actionDetails.getUsername())
                    .setPassword(actionDetails.getPassword())
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD);
        }

        List<String> ipAddresses = null;
        VirtualMachine vm = null;
        // A target VM means the addresses come from hypervisor discovery, and a missing VM or an
        // empty address list fails the action at once.
        if (actionDetails.getTargetVid() != null) {
            vm = InventoryUtils.get(gr, actionDetails.getTargetVid());
            if (vm == null) {
                AbstractJobEvent event = new AlarmSr19(job, action, Lang.get("services.jobrunner.job.action.site.recovery.action.failed.vm.not.exist.in.database", actionDetails.getTargetVid()));
                return handleScriptFailureOrStop(request, event);
            }

            try {
                ipAddresses = getIpAddresses(vm, createStopListener(request));
                if (ipAddresses == null || ipAddresses.isEmpty()) {
                    AbstractJobEvent event = new AlarmSr19(job, action, getNoIpAddressErrorMessage(vm));
                    return handleScriptFailureOrStop(request, event);
                }
            } catch (Exception e) {
                alerter.error(e);
                AbstractJobEvent event = new AlarmSr19(job, action, Utils.getDescription(e));
                return handleScriptFailureOrStop(request, event);
            }
        } else {
            // Without a VM reference, the one entered host name or IP is the only address tried.
            ipAddresses = new ArrayList<>();
            ipAddresses.add(actionDetails.getTargetIpHostname());
        }

        return runScript(request, actionDetails, credential, ipAddresses, vm);
    }

    private RunSiteRecoveryActionResponse runScript(
            RunSiteRecoveryActionRequest request,
            SiteRecoveryRunScriptActionDetails actionDetails,
            Credential credential,
            List<String> ipAddresses,
            VirtualMachine vm) throws Exception {
        // Port 22 is used when the action stores no SSH port.
        int sshPort = actionDetails.getSshPort() != null ? actionDetails.getSshPort() : 22;
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = gr.reattach(action.getJob());
        switch (actionDetails.getTargetType()) {
            case THIS_SERVER:
                return runScriptInLocalServer(request, job, actionDetails.getScriptPath());
            case REMOTE_LINUX_SERVER:
                try {
                    // The same fixed progress value is reported before each remote execution.
                    reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
                    int exitCode = sshExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), sshPort, createStopListener(request));
                    if (SUCCESS_EXIT_VALUE == exitCode) {
                        return handleSucceededAction(request);
                    } else {
                        AbstractJobEvent event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleScriptFailureOrStop(request, event);
                    }
                } catch (Exception e) {
                    alerter.error(e);
                    AbstractJobEvent event = new AlarmSr19(job, action, Lang.get("common.reason.logs"));
                    return handleScriptFailureOrStop(request, event);
                }
            case REMOTE_WINDOWS_SERVER:
                try {
                    reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
                    int exitCode = windowsAgentExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), createStopListener(request));
                    if (SUCCESS_EXIT_VALUE == exitCode) {
                        return handleSucceededAction(request);
                    } else {
                        AbstractJobEvent event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleScriptFailureOrStop(request, event);
                    }
                } catch (AgentServiceException e) {
                    alerter.error(e);
                    // The reason names the inline host field, not the discovered addresses.
                    AbstractJobEvent event = new AlarmSr19(job, action, agentFailureReason(e, credential.getUsername(), actionDetails.getTargetIpHostname()));
                    return handleScriptFailureOrStop(request, event);
                }
            case VMWARE_VM:
                return runScriptInVmwareVm(request, job, vm, actionDetails.getScriptPath(), credential);
            case PROXMOX_VM:
                return runScriptInProxmoxVm(request, job, vm, actionDetails.getScriptPath());
            case HYPERV_VM:
            case EC2_INSTANCE:
                // Hyper-V VMs and EC2 instances share one route, which uses the agent or SSH
                // depending on the VM's platform.
                return runScriptInHypervAwsVm(request, job, vm, ipAddresses, actionDetails.getScriptPath(), credential, sshPort, createStopListener(request));
            default:
                throw new FeatureNotSupportedException("Not support target type" + actionDetails.getTargetType());
        }
    }

    private RunSiteRecoveryActionResponse runScriptInLocalServer(
            RunSiteRecoveryActionRequest request,
            Job job,
            String path) throws Exception {
        // The local route reports a fixed progress value of its own.
        reportProgress(request, 1200);
        // The local runner returns only success or failure, so no exit code is reported.
        boolean result = localExecutableRunService.runLocalScript(path, createStopListener(request));
        if (result) {
            return handleSucceededAction(request);
        } else {
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(),
                    Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.not.successful"));
            return handleScriptFailureOrStop(request, event);
        }

    }

    private RunSiteRecoveryActionResponse runScriptInVmwareVm(
            RunSiteRecoveryActionRequest request,
            Job job,
            VirtualMachine vm, String path,
            Credential credential
    ) throws SiteRecoveryActionExecutionServiceException {
        String reason = null;
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
            // The script runs with an empty argument string; a null result means no exit code was
            // obtained and becomes the generic reason.
            Integer result = vmwareScriptExecution.startProgramInGuest(vm, credential, path, "", createStopListener(request));
            if (result != null && SUCCESS_EXIT_VALUE == result) {
                return handleSucceededAction(request);
            }
            reason = result == null ? Lang.get("common.reason.logs") : getFailedExitCodeErrorMessage(result);
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), reason);
            return handleScriptFailureOrStop(request, event);
        } catch (Exception e) {
            alerter.error(e);
            // Exception messages are shown as they are, which can differ from Utils.getDescription
            // used by the Proxmox and Hyper-V routes.
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), e.getMessage());
            return handleScriptFailureOrStop(request, event);
        }
    }

    private RunSiteRecoveryActionResponse runScriptInProxmoxVm(
            RunSiteRecoveryActionRequest request,
            Job job,
            VirtualMachine vm,
            String path
    ) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
            // Non-Windows guests receive the path as the only argv element, with no marker.
            String[] command = {path};
            String marker = null;
            if (vm.isWindowsPlatform()) {
                // Each run gets a fresh UUID, so the marker is unique to this invocation.
                String runId = UUID.randomUUID().toString();
                RunScriptCommandLine.GuestCommand guestCommand = RunScriptCommandLine.toWindowsGuestCommand(path, runId);
                command = guestCommand.argv();
                // The marker is passed only when the command really carries the cmd.exe wrapper; a
                // special-character command runs directly and gets null.
                marker = guestCommand.marked() ? runId : null;
            }
            Integer result = proxmoxGuestOperationService.runProgramInGuest(vm, command, marker, createStopListener(request));
            if (result != null && SUCCESS_EXIT_VALUE == result) {
                return handleSucceededAction(request);
            }
            // Here a null result gets the "script not successful" message rather than an exit-code
            // message.
            if (result == null) {
                AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(),
                        Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.not.successful"));
                return handleScriptFailureOrStop(request, event);
            }
            String reason = getFailedExitCodeErrorMessage(result);
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), reason);
            return handleScriptFailureOrStop(request, event);
        } catch (Exception e) {
            alerter.error(e);
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Utils.getDescription(e));
            return handleScriptFailureOrStop(request, event);
        }
    }

    private RunSiteRecoveryActionResponse runScriptInHypervAwsVm(
            RunSiteRecoveryActionRequest request,
            Job job,
            VirtualMachine vm,
            List<String> ipAddresses,
            String path,
            Credential credential,
            int sshPort, StopListener stopListener
    ) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);
            int result;
            // The VM's platform chooses the agent for Windows and SSH for all other systems.
            if (vm.isWindowsPlatform()) {
                result = windowsAgentExecuteScript(credential, ipAddresses, path, stopListener);
            } else {
                result = sshExecuteScript(credential, ipAddresses, path, sshPort, stopListener);
            }
            if (SUCCESS_EXIT_VALUE == result) {
                return handleSucceededAction(request);
            }
            String reason = getFailedExitCodeErrorMessage(result);
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), reason);
            return handleScriptFailureOrStop(request, event);
        } catch (Exception e) {
            alerter.error(e);
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Utils.getDescription(e));
            return handleScriptFailureOrStop(request, event);
        }
    }

    /**
     * Tries the addresses in order and returns the exit code from the first host where the command
     * runs. Only TimeoutException moves on to the next address, and other exceptions propagate.
     * The result is -1 when every address times out, the list is empty or no exit code comes back.
     * A PRIVATE_KEY credential uses key authentication, and every other type uses username and
     * password.
     */
    private Integer sshExecuteScript(Credential credential, List<String> ipAddresses, String path, int sshPort, StopListener stopListener) throws InterruptedException, InvalidCredentialsException, SshCommunicationServiceException, IOException, AuthenticationMethodFailed {
        EntranceCredentials entranceCredentials;
        if (CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credential.getType())) {
            entranceCredentials = new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername(), credential.getPassword());
        } else {
            entranceCredentials = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
        }

        RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger(), null);
        for (String ipAddress : ipAddresses) {
            // Every host is described as UBUNTU, whatever its real distribution.
            SshConnectionInfo sshConnectionInfo = new SshConnectionInfo(ipAddress, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, entranceCredentials);
            try {
                // The finally block closes each connection after the command finishes, also when
                // it throws (ganymed's Connection is not AutoCloseable).
                Connection connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo, stopListener));
                try {
                    ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
                    ssh.configureBuilder(sshConnectionInfo, builder);
                    ExecuteRequest executeRequest = builder
                            .reset()
                            .setStopListener(stopListener)
                            .build(path);
                    ExecuteResponse executeResponse = ssh.execCmd(executeRequest);
                    Integer exitCode = executeResponse.getExitCode();
                    return exitCode != null ? exitCode : -1;
                } finally {
                    connection.close();
                }
            } catch (TimeoutException e) {
                alerter.error(e);
            }
        }
        return -1;
    }

    /**
     * Installs the agent once with the whole address list, runs the script through toCmdArgument
     * so plain .ps1 paths are wrapped in powershell.exe, and returns the exit code, or -1 when
     * there is none. cleanup runs in finally only when install returned a HostInfo, so a failed
     * install leaves nothing to remove.
     */
    private Integer windowsAgentExecuteScript(Credential credential, List<String> ipAddresses, String path, StopListener stopListener) throws AgentServiceException {
        HostInfo hostInfo = null;
        try {
            hostInfo = windowsAgentService.install(
                    new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), credential.getPassword()),
                    null,
                    stopListener
            );
            ExecuteCommandResponse response = windowsAgentService.runCommand(hostInfo, RunScriptCommandLine.toCmdArgument(path), stopListener);
            Integer exitCode = response.getExitCode();
            return exitCode != null ? exitCode : -1;
        } finally {
            if (hostInfo != null) {
                windowsAgentService.cleanup(hostInfo);
            }
        }
    }

    /**
     * Refreshes the VM through discovery first, so the addresses read next reflect its current
     * state. The read reattaches the VM and initializes its address collection inside the closure,
     * so the list is loaded before it is returned.
     */
    private List<String> getIpAddresses(VirtualMachine vm, StopListener stopListener) throws Exception {
        hypervisorDiscoveryService.refresh(vm, stopListener);
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVM = gr.reattach(vm);
                gr.initialize(localVM.getIpAddresses());
                return (T) localVM.getIpAddresses();
            }
        });
    }

    /**
     * A stopped request is reported as stopped even when the script failed, so a user-requested
     * stop is never reported as a failure.
     */
    private RunSiteRecoveryActionResponse handleScriptFailureOrStop(RunSiteRecoveryActionRequest request, AbstractJobEvent failEvent) throws SiteRecoveryActionExecutionServiceException {
        if (isStopped(request)) {
            return handleStoppedAction(request);
        }

        return handleFailedAction(request, failEvent);
    }

    /**
     * Access-denied reasons get a message naming the user and host. An SMB deployment cause with a
     * message passes that message through, and every other case falls back to the generic "see
     * logs" text.
     */
    static String agentFailureReason(AgentServiceException e, String username, String host) {
        if (e.getReason() == AgentServiceConstants.REASON.ACCESS_DENIED) {
            return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.admin.share.denied", username, host);
        }
        if (e.getCause() instanceof SmbDeploymentServiceException && e.getMessage() != null) {
            return e.getMessage();
        }
        return Lang.get("common.reason.logs");
    }

    private String getFailedExitCodeErrorMessage(Integer exitCode) {
        return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.exit.code", exitCode);
    }

    /**
     * The message names the VM, which tells the user which target had no discovered address.
     */
    private String getNoIpAddressErrorMessage(VirtualMachine vm) {
        return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.empty.ipaddress", vm.getName());
    }
}
