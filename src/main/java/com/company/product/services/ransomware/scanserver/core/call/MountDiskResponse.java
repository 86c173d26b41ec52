/*
 * Result of a mount attempt: a failure flag and reason, a log, the mounted volumes and the id of
 * the mount session, all set through chained setters.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

@Getter
@Setter
@Accessors(chain = true)
public class MountDiskResponse {
    private boolean failed;
    private String reason;
    private String log;
    private List<String> volumes;
    private String diskMountSessionUuid;
}
