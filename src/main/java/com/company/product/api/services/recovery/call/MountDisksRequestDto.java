/*
 * Request with chained setters naming the agent and disk mount sessions and the disks to mount. It
 * has flags for async mode, skipping notification and response handling, and checking that all
 * partitions mounted.
 */
package com.company.product.api.services.recovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MountDisksRequestDto {
    private String agentSession;
    private String diskMountSession;
    private String[] selectedDisks;
    private boolean async;
    private boolean skipNotify;
    private boolean skipHandleResponse;
    private boolean checkAllPartitionsMounted;
}
