/*
 * Base for scan server operations: it gives subclasses the main alerter and the ephemeral data
 * store, looks up an agent session by id and maps a mount path to a disk name.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractScanServerOperation {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    protected AgentSessionContext getAgentSessionContext(String agentSessionUuid) {
        // Agent sessions are read under the "ITEM_RECOVERY_SERVICE" key, the same key the Office
        // 365 operations use. The pattern match fails for a missing entry (null) as well as for a
        // context of another type, so both end in the exception below.
        if (ephemeralDataService.get("ITEM_RECOVERY_SERVICE", agentSessionUuid) instanceof AgentSessionContext context) {
            return context;
        }
        // Unchecked, so callers need not declare it; the localized message carries the session id.
        throw new IllegalStateException(Lang.get("services.rts.agent.no.session", agentSessionUuid));
    }

    /** The name of the disk a mounted volume belongs to, or the mount path when the resolver does not know it. */
    protected String getDiskNameByMountPath(FilesystemObjectNameResolver resolver, String mountPath) {
        String diskName = resolver.getDiskName(mountPath);
        return diskName == null ? mountPath : diskName;
    }
}
