/*
 * Picks the selected disks out of the listing made by the session's open operation and mounts them
 * through the DiskMountHost while holding the session's lock. That lock is the same one the close
 * operation takes, so a mount and a close of one session never overlap. When the request asks for
 * it, the mount result is also checked so that every selected disk has at least one mounted
 * volume.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Mounts the selected disks of a disk mount session (null entries are skipped) on the host of an agent session. The
 * session's resolver learns the disk of each mounted volume. Returns the mount result, or null when the request is
 * async and the mount runs in the background.
 */
@Component
public class DiskMountRecoveryOperation extends AbstractDiskMountOperation {

    public DiskMountResponse run(MountDisksRequestDto request) throws RtsItemRecoveryServiceException {
        DiskMountSessionContext context = getContext(request.getDiskMountSession());
        AgentSessionContext agent = getAgentSessionContext(request.getAgentSession());
        // Throws here if the open operation's listing failed or is still running, so mounting
        // needs a finished listing.
        VirtualMountDisk[] prepared = (VirtualMountDisk[]) getPreparedDisks(context, context.getOpenOperationId()).getObjects();
        List<VirtualMountDisk> disks = new ArrayList<>();
        for (String diskUuid : request.getSelectedDisks()) {
            if (diskUuid != null) {
                // Each selected uuid must match a listed disk; an unknown uuid throws before
                // anything is mounted, and a uuid selected twice adds the same disk twice.
                disks.add(Arrays.stream(prepared).filter(d -> d.getUuid().equals(diskUuid)).findFirst()
                        .orElseThrow(() -> new RtsItemRecoveryServiceException(Lang.get("services.rts.disk.mount.no.disk", diskUuid))));
            }
        }
        if (request.isAsync()) {
            // The lookups above still run on the caller's thread, so their errors reach the caller
            // even in async mode; only mount failures go to the alerter.
            CompletableFuture.runAsync(() -> {
                try {
                    mount(context, agent, disks, request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
            return null;
        }
        return mount(context, agent, disks, request);
    }

    private DiskMountResponse mount(DiskMountSessionContext context, AgentSessionContext agent, List<VirtualMountDisk> disks,
                                    MountDisksRequestDto request) throws RtsItemRecoveryServiceException {
        synchronized (context.getLOCK()) {
            // Set first, so that closing the session unmounts whatever a failed mount left behind.
            context.setAgentSessionUuid(agent.getUuid());
            DiskMountResponse response;
            try {
                // An IOException is wrapped; runtime exceptions propagate as they are, still
                // leaving the agent uuid set.
                response = diskMountHost.mount(agent, context.getUuid(), context.getSpUuid(), disks);
            } catch (IOException e) {
                throw new RtsItemRecoveryServiceException(e);
            }
            // Each entry is passed as mount path then disk name, as the response map holds them.
            response.getDiskNames().forEach(context.getResolver()::putDiskName);
            if (request.isCheckAllPartitionsMounted()) {
                // A disk counts as mounted when its name appears among the map's values; the first
                // disk without one marks the response failed with a reason naming it, but nothing
                // is unmounted and the response is still returned.
                disks.stream().filter(d -> !response.getDiskNames().containsValue(d.getName())).findFirst()
                        .ifPresent(d -> response.setFailed(true).setReason(Lang.get("services.rts.disk.mount.no.partition", d.getName())));
            }
            if (!request.isSkipNotify()) {
                // A null reason is sent as an empty string.
                alerter.l7info("services.rts.disk.mount.done", context.getUuid(), response.getVolumes(), Objects.toString(response.getReason(), ""));
            }
            return response;
        }
    }
}
