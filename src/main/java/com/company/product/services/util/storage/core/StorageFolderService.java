/*
 * Maps a name to a subfolder of the storage root, the system property storage.folder or "userdata"
 * by default, creating it if absent.
 */
package com.company.product.services.util.storage.core;

import java.io.File;
import org.springframework.stereotype.Service;

@Service
public class StorageFolderService {
    public File getFolder(String name) {
        File folder = new File(System.getProperty("storage.folder", "userdata"), name);
        folder.mkdirs();
        return folder;
    }
}
