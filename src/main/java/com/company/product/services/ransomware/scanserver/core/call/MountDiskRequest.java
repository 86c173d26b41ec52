/*
 * Carries what a scan server needs to mount disks of a backup object, with chained setters so a
 * caller can build it in one expression.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.StopListener;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.UUID;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MountDiskRequest {
    /**
     * Each instance gets its own random id at construction; the field is final, so Lombok
     * generates no setter for it.
     */
    private final String uuid = UUID.randomUUID().toString();
    private String agentSessionUuid;
    /**
     * The listener and the backup object are left out of toString, so logging a request prints
     * only ids and disk choices.
     */
    @ToString.Exclude
    private StopListener stopListener;
    @ToString.Exclude
    private BackupObject backupObject;
    private String savepointVid;
    private String sourceVid;
    private String[] selectedDisks;
    private Integer skipDiskIndex;
}
