package com.company.product.api.plugin.features.itemrestore.call.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Names the disk that each mount path of a disk mount session belongs to. */
public class FilesystemObjectNameResolver {
    private final Map<String, String> diskNames = new ConcurrentHashMap<>();

    public void putDiskName(String mountPath, String diskName) {
        diskNames.put(mountPath, diskName);
    }

    public String getDiskName(String mountPath) {
        return diskNames.get(mountPath);
    }
}
