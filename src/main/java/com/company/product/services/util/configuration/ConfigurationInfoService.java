/*
 * Gives the product installation a stable identifier that outlives restarts, stored as a file
 * under StorageFolderService's root folder.
 */
package com.company.product.services.util.configuration;

import com.company.product.services.util.storage.core.StorageFolderService;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationInfoService {
    @Autowired
    private StorageFolderService storageFolderService;

    /** The uuid made on the first call, kept in installation.uuid of the storage folder. */
    public synchronized String getProductInstallationUuid() throws IOException {
        File file = new File(storageFolderService.getFolder(""), "installation.uuid");
        // The method is synchronized so two first callers cannot each write a different UUID.
        if (!file.exists()) {
            FileUtils.writeStringToFile(file, UUID.randomUUID().toString(), StandardCharsets.UTF_8);
        }
        // Trimming keeps a trailing newline added to the file by hand out of the id.
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
    }
}
