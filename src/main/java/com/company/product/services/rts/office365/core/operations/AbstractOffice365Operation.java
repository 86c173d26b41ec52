/*
 * Shared base of the Office 365 item recovery operations. getContext finds the session in the
 * ephemeral store. start registers an ItemRecoveryOperation in the session's map and runs a Work
 * lambda, either inline or on a shared daemon pool. execute records the result and state, or the
 * failure reason. readItems turns paths into content keyed by relative name for download, forward
 * and recovery. Callers later reach state and result through the operation id, so most subclasses
 * return that id.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.office365.core.host.Office365BackupReader;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the work of an operation in a session and keeps its state, result and failure reason on the session's operation.
 */
public abstract class AbstractOffice365Operation {
    /**
     * Store key shared by every Office 365 operation, including session open and close; the scan
     * server base reads the same literal key.
     */
    protected static final String KEY = "ITEM_RECOVERY_SERVICE";
    private static final Logger log = LogManager.getLogger(AbstractOffice365Operation.class);
    /**
     * One unbounded cached pool serves all subclasses: it creates threads as needed and reuses
     * idle ones. Daemon threads do not keep the JVM alive, so async work still running at shutdown
     * is cut off.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "office365-operation");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Body of an operation. It receives the operation itself so it can report counts such as
     * found, and its return value becomes the operation's result.
     */
    protected interface Work {
        Result run(ItemRecoveryOperation operation) throws Exception;
    }

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected Office365BackupReader backupReader;

    protected Office365SessionContext getContext(String sessionUuid) throws ItemRecoveryServiceException {
        // The cast throws ClassCastException if another kind of context is stored under this id; a
        // missing session gives null and the localized error below.
        Office365SessionContext context = (Office365SessionContext) ephemeralDataService.get(KEY, sessionUuid);
        if (context == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
        }
        return context;
    }

    /**
     * Adds the operation to the session and runs it, in the background when the request is async; a synchronous
     * operation that fails throws its reason.
     */
    protected ItemRecoveryOperation start(Office365SessionContext context, Request request, Work work) throws ItemRecoveryServiceException {
        ItemRecoveryOperation operation = new ItemRecoveryOperation(request);
        // The operations map is guarded by the session lock. The entry is added before the work
        // runs, so list-result and close calls can find the operation while it runs.
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
        }
        // Async requests return right after the work is handed to the pool, and callers poll by
        // id; a synchronous run has finished by the time start returns.
        if (request.isAsync()) {
            EXECUTOR.execute(() -> execute(operation, work));
        } else {
            execute(operation, work);
            // A synchronous failure reaches the caller as an exception with the recorded reason,
            // while the operation stays in the session with state FAILED.
            if (operation.getState() == FlrConstants.OPERATION_STATE.FAILED) {
                throw new ItemRecoveryServiceException(operation.getReason());
            }
        }
        return operation;
    }

    private void execute(ItemRecoveryOperation operation, Work work) {
        try {
            operation.setResult(work.run(operation));
            // Progress is set to 100 only on success; a failure keeps whatever progress the work
            // reported.
            operation.setProgress(100);
            operation.setState(FlrConstants.OPERATION_STATE.DONE);
        } catch (Throwable t) {
            log.warn("Office 365 operation {} failed", operation.getId(), t);
            // Exceptions without a message, such as a bare NullPointerException, fall back to
            // toString, which gives at least the class name.
            operation.setReason(t.getMessage() == null ? t.toString() : t.getMessage());
            operation.setState(FlrConstants.OPERATION_STATE.FAILED);
        }
    }

    /**
     * Content of the items under the given paths, by path relative to each path's parent; folders give all files below.
     */
    protected Map<String, byte[]> readItems(String spUuid, List<String> paths) throws IOException {
        // A LinkedHashMap keeps the request order, so zip entries and attachments follow it.
        Map<String, byte[]> items = new LinkedHashMap<>();
        for (String path : paths) {
            String parent = path.substring(0, path.lastIndexOf('/') + 1);
            List<PathableRestorableItem> files = new ArrayList<>();
            // Lists recursively and keeps only files, so nested folders add their contents, not
            // themselves.
            for (PathableRestorableItem item : backupReader.list(spUuid, path, true)) {
                if (!item.isFolder()) {
                    files.add(item);
                }
            }
            // When the listing has no files, the path itself is read as one item, keyed by its
            // last segment.
            if (files.isEmpty()) {
                items.put(path.substring(parent.length()), backupReader.read(spUuid, path));
            }
            for (PathableRestorableItem file : files) {
                items.put(file.getPath().substring(parent.length()), backupReader.read(spUuid, file.getPath()));
            }
        }
        return items;
    }
}
