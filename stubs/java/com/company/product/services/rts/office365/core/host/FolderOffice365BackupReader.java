/*
 * Stands in for the backup repository that serves the Office 365 content of a savepoint. The content of savepoint
 * <uuid> is the folder <office365.backup.root>/<uuid> (default userdata/office365-backup); its files are the items.
 */
package com.company.product.services.rts.office365.core.host;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class FolderOffice365BackupReader implements Office365BackupReader {

    private Path root(String spUuid) {
        return Paths.get(System.getProperty("office365.backup.root", "userdata/office365-backup"), spUuid);
    }

    private Path resolve(String spUuid, String path) throws IOException {
        Path root = root(spUuid).toAbsolutePath().normalize();
        // Leading slashes are dropped and the path is normalized, so a path that climbs out of the
        // savepoint folder through .. fails the startsWith check and is rejected instead of read.
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.exists(file)) {
            throw new IOException("No item " + path + " in savepoint " + spUuid);
        }
        return file;
    }

    private PathableRestorableItem item(Path root, Path file) {
        try {
            boolean folder = Files.isDirectory(file);
            return new PathableRestorableItem("/" + root.relativize(file).toString().replace('\\', '/'), folder,
                    folder ? 0 : Files.size(file), Files.getLastModifiedTime(file).toMillis());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean exists(String spUuid) {
        return Files.isDirectory(root(spUuid));
    }

    @Override
    public List<PathableRestorableItem> list(String spUuid, String path, boolean recursive) throws IOException {
        Path dir = resolve(spUuid, path);
        if (!Files.isDirectory(dir)) {
            // A path that names a file rather than a folder lists as empty instead of failing.
            return List.of();
        }
        Path root = root(spUuid).toAbsolutePath().normalize();
        try (Stream<Path> files = recursive ? Files.walk(dir).skip(1) : Files.list(dir)) {
            return files.map(f -> item(root, f)).toList();
        }
    }

    @Override
    public Map<String, String> info(String spUuid, String path) throws IOException {
        Path file = resolve(spUuid, path);
        Map<String, String> info = new LinkedHashMap<>();
        info.put("name", file.getFileName().toString());
        info.put("size", String.valueOf(Files.isDirectory(file) ? 0 : Files.size(file)));
        info.put("modified", Files.getLastModifiedTime(file).toString());
        return info;
    }

    @Override
    public byte[] read(String spUuid, String path) throws IOException {
        return Files.readAllBytes(resolve(spUuid, path));
    }
}
