/*
 * Stand-in for the backup repository that serves the virtual disks of a savepoint and for the scan server agent that
 * mounts them. The disks of savepoint <uuid> are the subfolders of <rts.disks.root>/<uuid> (default
 * userdata/backup-disks), each subfolder of a disk one of its volumes. Mounting links each volume into the agent folder
 * as <session uuid>/<disk>/<volume>. For a Windows agent it also plays the assign-letters script: each volume gets the
 * next free drive letter (from D), written to the mount log; the drive is the link "<letter>:" in the agent folder, and
 * links "<letter>:\<entry>" for its top-level entries let a shell on this (POSIX) machine resolve "<letter>:\<entry>".
 */
package com.company.product.services.rts.rts.core.host;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.services.ransomware.scanserver.ScanServerPaths;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
public class FolderDiskMountHost implements DiskMountHost {
    /** The links made for each session, to remove on unmount. */
    private final Map<String, List<Path>> links = new ConcurrentHashMap<>();

    private static Path root(String spUuid) {
        return Paths.get(System.getProperty("rts.disks.root", "userdata/backup-disks"), spUuid).toAbsolutePath();
    }

    private static List<Path> entries(Path dir, boolean foldersOnly) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(p -> !foldersOnly || Files.isDirectory(p)).sorted().toList();
        }
    }

    @Override
    public List<VirtualMountDisk> listDisks(String spUuid) throws IOException {
        List<VirtualMountDisk> disks = new ArrayList<>();
        for (Path disk : entries(root(spUuid), true)) {
            String name = disk.getFileName().toString();
            disks.add(new VirtualMountDisk(UUID.nameUUIDFromBytes((spUuid + "/" + name).getBytes(StandardCharsets.UTF_8)).toString(), name));
        }
        return disks;
    }

    @Override
    public synchronized DiskMountResponse mount(AgentSessionContext agent, String sessionUuid, String spUuid, List<VirtualMountDisk> disks) throws IOException {
        if (agent.isWindows() && File.separatorChar != '/') {
            throw new IOException("This stand-in mounts the volumes of a Windows agent on a POSIX machine only");
        }
        Path agentFolder = Paths.get(ScanServerPaths.agentFolder(agent.getHostInfo()));
        List<Path> created = links.computeIfAbsent(sessionUuid, k -> new ArrayList<>());
        DiskMountResponse response = new DiskMountResponse().setVolumes(new ArrayList<>());
        StringBuilder log = new StringBuilder("Assign letters script started.\n");
        for (VirtualMountDisk disk : disks) {
            for (Path volume : entries(root(spUuid).resolve(disk.getName()), true)) {
                String mountPath = sessionUuid + "/" + disk.getName() + "/" + volume.getFileName();
                Path link = agentFolder.resolve(mountPath);
                Files.createDirectories(link.getParent());
                created.add(Files.createSymbolicLink(link, volume));
                response.getVolumes().add(mountPath);
                response.getDiskNames().put(mountPath, disk.getName());
                if (agent.isWindows()) {
                    char letter = 'D';
                    while (Files.exists(agentFolder.resolve(letter + ":"), LinkOption.NOFOLLOW_LINKS)) {
                        if (letter++ == 'Z') {
                            throw new IOException("No free drive letter for " + mountPath);
                        }
                    }
                    created.add(Files.createSymbolicLink(agentFolder.resolve(letter + ":"), volume));
                    for (Path entry : entries(volume, false)) {
                        created.add(Files.createSymbolicLink(agentFolder.resolve(letter + ":\\" + entry.getFileName()), entry));
                    }
                    log.append("Starting processing volume ").append(mountPath).append('\n').append("Assigning new DriveLetter ").append(letter).append('\n');
                }
            }
        }
        return response.setLog(agent.isWindows() ? log.toString() : null);
    }

    @Override
    public synchronized void unmount(AgentSessionContext agent, String sessionUuid) throws IOException {
        for (Path link : links.getOrDefault(sessionUuid, List.of())) {
            Files.deleteIfExists(link);
        }
        links.remove(sessionUuid);
        FileUtils.deleteDirectory(Paths.get(ScanServerPaths.agentFolder(agent.getHostInfo()), sessionUuid).toFile());
    }
}
