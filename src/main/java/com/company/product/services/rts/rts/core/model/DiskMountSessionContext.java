package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A session on the virtual disks of a savepoint; kept in ephemeral data under its uuid. */
@Getter
@RequiredArgsConstructor
public class DiskMountSessionContext {
    private final Object LOCK = new Object();
    private final String uuid = UUID.randomUUID().toString();
    private final Map<String, ItemRecoveryOperation> operations = new LinkedHashMap<>();
    private final FilesystemObjectNameResolver resolver = new FilesystemObjectNameResolver();
    private final String spUuid;
    private final VirtualMountRequest request;
    /** The operation that lists the disks of the savepoint. */
    @Setter
    private String openOperationId;
    /** The agent session the disks are mounted on, null while nothing is mounted. */
    @Setter
    private volatile String agentSessionUuid;
}
