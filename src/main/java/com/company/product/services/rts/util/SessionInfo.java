/*
 * Immutable summary of one recovery session, Office 365 or disk mount, with its savepoint uuid,
 * age in seconds and target.
 */
package com.company.product.services.rts.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SessionInfo {
    public enum TYPE {
        OFFICE_365,
        DISK_MOUNT
    }

    private final String uuid;
    private final TYPE type;
    private final String spUuid;
    private final int ageSeconds;
    private final String target;
}
