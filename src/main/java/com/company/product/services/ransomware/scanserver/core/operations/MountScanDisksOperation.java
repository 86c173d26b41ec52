/*
 * Mounts the disks of a backup or VM restore point on a scan agent for a malware scan, and picks
 * which mounted volumes to scan. processMountDisks opens a disk mount session through
 * createDiskMountSession, chooses the disks, and mounts them synchronously. Mounts for the same
 * agent session are run one at a time through a shared, reference-counted lock. getDisksToScan
 * then turns the mount result into a map of volumes to disk names, either by parsing the Windows
 * mount log or from the Linux volume list. For a non-deep scan it runs a shell probe on the agent
 * to keep only the first OS volume. closeDiskMountSession ends the mount session afterwards.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.ransomware.scanserver.ScanServerPaths;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskResponse;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.operations.DiskMountListResultOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionOpenOperation;
import com.company.product.services.savepoint.core.SavepointService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("MountScanDisksOperation")
public class MountScanDisksOperation extends AbstractScanServerOperation {

    @Autowired
    private DiskMountRecoveryOperation diskMountRecoveryOperation;

    /**
     * Chosen over linuxAgentService in isOsSystem when the probe targets a Windows agent.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    private DiskMountSessionOpenOperation diskMountSessionOpenOperation;

    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;

    @Autowired
    private DiskMountListResultOperation diskMountListResultOperation;

    @Autowired
    private SavepointService savepointService;

    /**
     * Polling time, in milliseconds, for acquiring the mount lock.
     */
    private static final long MOUNT_LOCK_POLL_TIME = 5000;

    /**
     * One lock per agent session UUID; an entry exists only while at least one processMountDisks
     * call for that session holds it.
     */
    private final ConcurrentHashMap<String, MountLock> diskLocks = new ConcurrentHashMap<>();

    /**
     * Pairs the mutex with a count of the callers that currently reference it, so the map entry
     * can be dropped when the last one leaves.
     */
    private static class MountLock {
        private final ReentrantLock lock = new ReentrantLock();
        private final AtomicInteger users = new AtomicInteger();
    }

    /**
     * Regex to detect mount path.
     */
    private static final Pattern PATTERN_MOUNT_PATH = Pattern.compile("^(Starting processing volume)\\s(.+)");

    /**
     * Regex to detect disk drive letter.
     */
    private static final Pattern PATTERN_EXISTING_DRIVE_LETTER = Pattern.compile("^(DriveLetter is not empty:\\s)([A-Z])\\b");

    /**
     * Matches the script line that reports a newly assigned letter; group 2 is the single
     * upper-case letter.
     */
    private static final Pattern PATTERN_NEW_DRIVE_LETTER = Pattern.compile("^(Assigning new DriveLetter\\s)([A-Z])\\b");

    /**
     * Initial script logs to detect.
     */
    private static final String LOG_SCRIPT_STARTED = "Assign letters script started.";

    /**
     * Root folder for linux agent.
     */
    private static final String DRIVE_ROOT_PATH_LINUX = "root";

    /**
     * Folder whose presence marks an OS volume.
     */
    private static final String PROGRAM_FILES = "Program Files";

    /**
     * The savepoint is looked up before the source type is checked, so an unknown savepoint fails
     * first. Only backup and VM VIDs are accepted; any other type raises
     * FeatureNotSupportedException. The request is flagged as a malware-scan session and is not
     * async, so the returned session UUID and operation id are ready for listing disks.
     */
    public OpenSessionResultDto createDiskMountSession(BackupObject backupObject, String savepointVid, String sourceVid) throws Exception {
        Long savepointId = savepointService.getSavepoint(backupObject, savepointVid).getId();
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
        if (!InventoryTypeService.isBackup(sourceVid) && !InventoryTypeService.isVm(sourceVid)) {
            throw new FeatureNotSupportedException("unsupported source type " + sourceVid);
        }

        VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, backupObject.getHvType()))
                .setType(ResourceConstants.TYPE.valueOf(typeInfo.getTypeName()))
                .setId(InventoryTypeService.getIdFromVid(sourceVid))
                .setSpId(savepointId)
                .setMalwareScanSession(true)
                .setAsync(false);

        OpenResponse response = diskMountSessionOpenOperation.run(virtualMountRequest);
        return new OpenSessionResultDto(response.getSessionUuid(), response.getOperationId());
    }

    /**
     * Never throws; every failure, including a stop while waiting for the lock, comes back as a
     * failed response with a reason. The disk mount session UUID is set on the response as soon as
     * the session opens, so a caller can still close it if a later step fails.
     */
    public MountDiskResponse processMountDisks(MountDiskRequest request) {
        String agentSessionUuid = request.getAgentSessionUuid();
        StopListener stopListener = request.getStopListener();
        // Retained before locking and released in finally on every path, so the user count stays
        // balanced even when locking is stopped or throws.
        MountLock mountLock = retainMountLock(agentSessionUuid);
        boolean locked = false;
        MountDiskResponse response = new MountDiskResponse();

        try {
            locked = lockForMount(mountLock, stopListener);
            if (!locked) {
                return response.setFailed(true).setReason(Lang.get("services.ransomware.scan.stop.reason"));
            }

            RansomwareUtils.assertNotStopped(stopListener);

            alerter.l7info("services.ransomware.scan.mount.disk.process", request.getUuid(), request.toString());
            OpenSessionResultDto createDiskMountSessionResponse = createDiskMountSession(request.getBackupObject(), request.getSavepointVid(), request.getSourceVid());
            String diskMountSessionUuid = createDiskMountSessionResponse.getSessionUuid();
            response.setDiskMountSessionUuid(diskMountSessionUuid);
            String[] selectedDisks = request.getSelectedDisks();
            // If the request names no disks, all disks of the new session are used, except the one
            // at skipDiskIndex when that is given.
            if (selectedDisks == null) {
                selectedDisks = getSelectedDisks(request.getSkipDiskIndex(), diskMountSessionUuid, createDiskMountSessionResponse.getOperationId());
            }
            RansomwareUtils.assertNotStopped(stopListener);
            DiskMountResponse mountResponse = mountDisks(agentSessionUuid, diskMountSessionUuid, selectedDisks);
            // A null mount result leaves the response marked as not failed, holding only the
            // session UUID.
            if (mountResponse != null) {
                response.setFailed(mountResponse.isFailed())
                        .setReason(mountResponse.getReason())
                        .setLog(mountResponse.getLog())
                        .setVolumes(mountResponse.getVolumes());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            alerter.error(e);
            response.setFailed(true).setReason(e.getMessage());
        } catch (Throwable t) {
            alerter.error(t);
            response.setFailed(true).setReason(t.getMessage());
        } finally {
            // Unlock only when tryLock succeeded; a ReentrantLock unlocked by a thread that does
            // not hold it throws IllegalMonitorStateException.
            if (locked) {
                mountLock.lock.unlock();
            }
            releaseMountLock(agentSessionUuid);
        }

        return response;
    }

    /**
     * Waits in slices of MOUNT_LOCK_POLL_TIME and checks the stop listener before each slice, so a
     * stop is noticed within about 5 seconds. Returns false only when stopped; a null listener
     * means it waits until the lock is free.
     */
    private boolean lockForMount(MountLock mountLock, StopListener stopListener) throws InterruptedException {
        do {
            if (stopListener != null && stopListener.isStopped()) {
                return false;
            }
        } while (!mountLock.lock.tryLock(MOUNT_LOCK_POLL_TIME, TimeUnit.MILLISECONDS));

        return true;
    }

    /**
     * compute runs atomically for the key, so creating the lock and incrementing its count cannot
     * race with a release that would remove it.
     */
    private MountLock retainMountLock(String agentSessionUuid) {
        return diskLocks.compute(agentSessionUuid, (uuid, mountLock) -> {
            MountLock result = mountLock != null ? mountLock : new MountLock();
            result.users.incrementAndGet();
            return result;
        });
    }

    private void releaseMountLock(String agentSessionUuid) {
        // Removes the entry once the count reaches zero, so the map does not keep locks for
        // finished sessions. A later retain then creates a fresh lock.
        diskLocks.computeIfPresent(agentSessionUuid, (uuid, mountLock) -> mountLock.users.decrementAndGet() <= 0 ? null : mountLock);
    }

    private DiskMountResponse mountDisks(String agentSession, String diskMountSession, String[] selectedDisks) throws RtsItemRecoveryServiceException {
        // Sync mode makes run return the final mount result, including the log and volume list
        // read by getDisksToScan.
        MountDisksRequestDto mountDisksRequest = new MountDisksRequestDto().setAgentSession(agentSession)
                .setDiskMountSession(diskMountSession).setSelectedDisks(selectedDisks).setAsync(false)
                .setSkipNotify(true).setSkipHandleResponse(true).setCheckAllPartitionsMounted(true);
        return diskMountRecoveryOperation.run(mountDisksRequest);
    }

    /**
     * With skipDiskIndex 1 and disks [a, b, c], the result is [a, null, c]. The array keeps its
     * full length, and the skipped slot is left null. An index outside the range skips nothing.
     */
    private String[] getSelectedDisks(Integer skipDiskIndex, String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        PrepareDisksResponse prepareDisksResponse = diskMountListResultOperation.run(sessionUuid, operationId);
        VirtualMountDisk[] virtualMountDisks = (VirtualMountDisk[]) prepareDisksResponse.getObjects();
        if (skipDiskIndex == null) {
            return Arrays.stream(virtualMountDisks).map(VirtualMountDisk::getUuid).toArray(String[]::new);
        }

        int length = virtualMountDisks.length;
        String[] selectedDisks = new String[length];
        for (int i = 0; i < length; i++) {
            if (i != skipDiskIndex) {
                selectedDisks[i] = virtualMountDisks[i].getUuid();
            }
        }
        return selectedDisks;
    }

    /**
     * Returns an empty map when the mount failed or there is no response. The mount session
     * context is read from ephemeral data under the disk mount session UUID, and its resolver maps
     * mount paths to disk names. Windows agents are handled from the mount log, other agents from
     * the volume list.
     */
    public Map<String, String> getDisksToScan(String agentSessionUuid, MountDiskResponse response, CommonConstants.ANTIVIRUS_SCAN_TYPE scanType) throws AgentServiceException {
        if (response == null || response.isFailed()) {
            return new HashMap<>();
        }

        AgentSessionContext agentSessionContext = getAgentSessionContext(agentSessionUuid);
        DiskMountSessionContext context = (DiskMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", response.getDiskMountSessionUuid());
        FilesystemObjectNameResolver resolver = context.getResolver();
        HostInfo hostInfo = agentSessionContext.getHostInfo();
        boolean isWindows = agentSessionContext.isWindows();
        return isWindows ? getDiskScanForWindows(hostInfo, response.getLog(), scanType, resolver) : getDiskScanForLinux(hostInfo, response.getVolumes(), scanType, resolver);
    }

    private Map<String, String> getDiskScanForWindows(HostInfo hostInfo, String mountLog, CommonConstants.ANTIVIRUS_SCAN_TYPE scanType, FilesystemObjectNameResolver resolver) throws AgentServiceException {
        Map<String, String> mountedDisks = getMountedDisksInformation(mountLog, resolver);

        // A deep scan, or a mount with no drive letters, returns every parsed drive unchanged.
        if (mountedDisks.isEmpty() || scanType.equals(CommonConstants.ANTIVIRUS_SCAN_TYPE.DEEP)) {
            // if deep then no need to detect disk
            return mountedDisks;
        }

        // Probes drives in log order, because the map is a LinkedHashMap. For drives D and E, if
        // cd "D:\Program Files" fails and cd "E:\Program Files" succeeds, the result is {E=name of
        // E's disk}.
        for (Map.Entry<String, String> entry : mountedDisks.entrySet()) {
            StringBuilder command = new StringBuilder();
            command.append(" cd ").append("\"").append(entry.getKey()).append(":\\").append(PROGRAM_FILES).append("\"");
            if (isOsSystem(hostInfo, command.toString(), true)) {
                return new HashMap<String, String>() {{
                    put(entry.getKey(), entry.getValue());
                }};
            }
        }

        // Reached when no drive has the marker folder; callers receive null, not an empty map.
        return null;
    }

    private Map<String, String> getDiskScanForLinux(HostInfo hostInfo, List<String> volumes, CommonConstants.ANTIVIRUS_SCAN_TYPE scanType, FilesystemObjectNameResolver resolver) throws AgentServiceException {
        // An empty volume list also takes this branch and returns an empty map. For a deep scan,
        // every volume is mapped to its disk name.
        if (volumes.isEmpty() || scanType.equals(CommonConstants.ANTIVIRUS_SCAN_TYPE.DEEP)) {
            // if deep then no need to detect disk
            Map<String, String> map = new HashMap<>();
            for (String volume : volumes) {
                map.put(volume, getDiskNameByMountPath(resolver, volume));
            }
            return map;
        }
        String prefix = ScanServerPaths.agentFolder(hostInfo);
        for (String volume : volumes) {
            StringBuilder command = new StringBuilder();
            // The || makes the probe succeed if either the marker folder or the root folder exists
            // under the volume's mount point in the agent folder.
            command.append(" cd ").append("\"").append(prefix).append("/").append(volume).append("/").append(PROGRAM_FILES).append("\"");
            command.append(" || ");
            command.append(" cd ").append("\"").append(prefix).append("/").append(volume).append("/").append(DRIVE_ROOT_PATH_LINUX).append("\"");
            if (isOsSystem(hostInfo, command.toString(), false)) {
                return new HashMap<String, String>() {{
                    put(volume, getDiskNameByMountPath(resolver, volume));
                }};
            }
        }

        // As in the Windows case, null means no volume passed the probe.
        return null;
    }

    /**
     * The probe counts as true only when the agent returns a response that reports success. Its
     * output is written to a buffer that is then discarded, and no timeout or stop listener is
     * set.
     */
    private boolean isOsSystem(HostInfo hostInfo, String command, boolean isWindows) throws AgentServiceException {
        AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
        AgentExecuteCommandRequest request = new AgentExecuteCommandRequest()
                .setHostInfo(hostInfo).setScriptPath(command).setOutputStream(new ByteArrayOutputStream())
                .setStopListener(null).setTimeout(null).setReuseShellDetection(true);
        ExecuteCommandResponse executeCommandResponse = agentService.runCommand(request);
        return executeCommandResponse != null && executeCommandResponse.isOk();
    }

    /**
     * Keys are upper-case drive letters and values are disk names from the resolver. Insertion
     * order follows the log.
     */
    private Map<String, String> getMountedDisksInformation(String mountLog, FilesystemObjectNameResolver resolver) {
        Map<String, String> disks = new LinkedHashMap<>();
        if (mountLog == null) {
            return disks;
        }

        // Splits on any line ending and strips byte order marks and padding, so the exact-match
        // and ^-anchored patterns below see clean lines.
        List<String> lines = Arrays.stream(mountLog.split("\r\n|\n|\r")).map(s -> s.replace("\uFEFF", "").trim()).toList();
        // Parsing starts at the last "script started" line, so output from earlier runs in the
        // same log is ignored. If no such line exists, the whole log is parsed.
        int start = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).equals(LOG_SCRIPT_STARTED)) {
                start = i;
            }
        }

        Matcher mountPathMatcher;
        String mountPath = null;
        // For "Starting processing volume V1" followed by "Assigning new DriveLetter E", the
        // result is E mapped to the disk name of V1. A volume with no letter line is overwritten
        // by the next volume line.
        for (String line : lines.subList(start, lines.size())) {
            mountPathMatcher = PATTERN_MOUNT_PATH.matcher(line);
            if (mountPathMatcher.find()) {
                mountPath = mountPathMatcher.group(2).trim();
            } else if (mountPath == null) {
                continue;
            } else {
                String driveLetter = findDriveLetter(line);
                if (driveLetter != null) {
                    disks.put(driveLetter, getDiskNameByMountPath(resolver, mountPath));
                    // Cleared so that further letter lines for the same volume are ignored until
                    // the next volume line.
                    mountPath = null;
                }
            }
        }

        return disks;
    }

    /**
     * The existing-letter pattern is tried before the new-letter pattern. Returns null when
     * neither matches.
     */
    private static String findDriveLetter(String line) {
        Matcher driveLetterMatcher;
        for (Pattern pattern : new Pattern[]{PATTERN_EXISTING_DRIVE_LETTER, PATTERN_NEW_DRIVE_LETTER}) {
            driveLetterMatcher = pattern.matcher(line);
            if (driveLetterMatcher.find()) {
                return driveLetterMatcher.group(2).trim();
            }
        }
        return null;
    }

    /**
     * Any failure, including Errors, is rethrown as a ScanServerServiceException that wraps the
     * cause.
     */
    public void closeDiskMountSession(String sessionUuid, boolean force, boolean isAsync) throws ScanServerServiceException {
        try {
            CloseRequest request = (CloseRequest) new CloseRequest().setSessionUuid(sessionUuid).setForce(force).setAsync(isAsync);
            diskMountSessionCloseOperation.closeSession(request);
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }
}
