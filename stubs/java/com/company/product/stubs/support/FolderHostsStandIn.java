/*
 * Stands in for the outside hosts of the support bundle: transporters (data movers on other machines),
 * real-time replication hosts and connected remote tenants. Each host is a subfolder of the folder set
 * by "support.hosts.folder" (transporters/<name>/logs|metadata, realtime/<host>, remoteTenants/<uuid>);
 * a host answers with a zip of its folder's files.
 */
package com.company.product.stubs.support;

import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.realtime.RealtimeReplicationLogsService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;

@Service
public class FolderHostsStandIn implements TransporterService, RealtimeReplicationLogsService, MspPreLoadService, RemoteTenantConnectionInfoService {
    private static File[] hosts(String kind) {
        File[] dirs = new File(System.getProperty("support.hosts.folder", "userdata/hosts"), kind).listFiles(File::isDirectory);
        return dirs == null ? new File[0] : dirs;
    }

    /**
     * Files are filtered by last-modified time in whole seconds, with both bounds inclusive and
     * null meaning no bound; a missing folder still gives an empty zip, and each call creates a
     * new temporary file.
     */
    private static File zip(File dir, Long fromSec, Long toSec) throws IOException {
        File zip = File.createTempFile(dir.getName() + "-", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            if (dir.isDirectory()) {
                for (File f : FileUtils.listFiles(dir, null, true)) {
                    long sec = f.lastModified() / 1000;
                    if ((fromSec == null || sec >= fromSec) && (toSec == null || sec <= toSec)) {
                        zos.putNextEntry(new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace('\\', '/')));
                        Files.copy(f.toPath(), zos);
                        zos.closeEntry();
                    }
                }
            }
        }
        return zip;
    }

    private CollectTransporterFilesResponse collect(String sub, CollectTransporterFilesRequest r) throws IOException {
        List<CollectTransporterFilesResponse.CollectedFileHolder> files = new ArrayList<>();
        for (File t : hosts("transporters")) {
            files.add(new CollectTransporterFilesResponse.CollectedFileHolder(t.getName(), zip(new File(t, sub), r.getStartDateUnixTime(), r.getEndDateUnixTime())));
        }
        return new CollectTransporterFilesResponse(files.toArray(new CollectTransporterFilesResponse.CollectedFileHolder[0]));
    }

    @Override
    public CollectTransporterFilesResponse collectTransporterLogs(CollectTransporterFilesRequest request) throws IOException {
        return collect("logs", request);
    }

    @Override
    public CollectTransporterFilesResponse collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws IOException {
        return collect("metadata", request);
    }

    @Override
    public CollectLogResponse run(CollectLogRequest request) throws IOException {
        List<CollectLogResponse.CollectedFileHolder> files = new ArrayList<>();
        // Realtime hosts are zipped whole, with no date filter, and nothing in the request is
        // read.
        for (File h : hosts("realtime")) {
            files.add(new CollectLogResponse.CollectedFileHolder(h.getName(), zip(h, null, null)));
        }
        return new CollectLogResponse(files);
    }

    @Override
    public Collection<String> getConnectedTenantUuids() {
        return Arrays.stream(hosts("remoteTenants")).map(File::getName).toList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getDataFrom(String serviceName, String methodName, String tenantUuid, Object session, Object request, Object callback) throws IOException {
        // Only createBundle is answered; a tenant without a folder gives null rather than an
        // error.
        if (!"createBundle".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        File dir = new File(new File(System.getProperty("support.hosts.folder", "userdata/hosts"), "remoteTenants"), tenantUuid);
        return dir.isDirectory() ? (T) zip(dir, null, null) : null;
    }
}
