package com.company.product.services.rts.rts.core.host;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.io.IOException;
import java.util.List;

/** The backup repository that serves the virtual disks of a savepoint, and the agent that mounts them on its host. */
public interface DiskMountHost {
    List<VirtualMountDisk> listDisks(String spUuid) throws IOException;

    /** Mounts every volume of the disks on the agent's host for the session; the response names the mount paths. */
    DiskMountResponse mount(AgentSessionContext agent, String sessionUuid, String spUuid, List<VirtualMountDisk> disks) throws IOException;

    /** Unmounts what was mounted for the session on the agent's host. */
    void unmount(AgentSessionContext agent, String sessionUuid) throws IOException;
}
