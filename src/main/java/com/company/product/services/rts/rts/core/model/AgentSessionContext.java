package com.company.product.services.rts.rts.core.model;

import com.company.product.services.deploy.smb.model.HostInfo;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.UUID;

/** An agent installed on a host (a scan server) that disks are mounted on; kept in ephemeral data under its uuid. */
@Getter
@RequiredArgsConstructor
public class AgentSessionContext {
    private final String uuid = UUID.randomUUID().toString();
    private final HostInfo hostInfo;
    private final boolean windows;
}
