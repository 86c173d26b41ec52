package com.company.product.services.rts.office365.core.host;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads the Office 365 backup content of a savepoint; paths are absolute within the savepoint, e.g. "/Mailboxes/a@b.com/Inbox".
 */
public interface Office365BackupReader {
    boolean exists(String spUuid);

    List<PathableRestorableItem> list(String spUuid, String path, boolean recursive) throws IOException;

    Map<String, String> info(String spUuid, String path) throws IOException;

    byte[] read(String spUuid, String path) throws IOException;
}
