/*
 * Streams items from the savepoint to the request's output stream inside an operation, either raw
 * or as a zip. All content is read into memory through readItems before any of it is written.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDateTime;
import org.springframework.stereotype.Component;

@Component
public class Office365DownloadOperation extends AbstractOffice365Operation {
    private static final Logger log = LogManager.getLogger(Office365DownloadOperation.class);

    /**
     * Writes one item as it is, or a zip (entry names in the request encoding, times in the client's zone) when packing
     * or when several items are asked for; the stream is closed at the end.
     */
    public void run(ItemDownloadRequest request) throws ItemRecoveryServiceException {
        Office365SessionContext context = getContext(request.getUuid());
        start(context, request, op -> {
            log.info("Download of {} from session {} for {}", request.getOriginPaths(), context.getUuid(), request.getHostname());
            // Every item is loaded before the first write, so a read failure happens before any
            // byte reaches the stream.
            Map<String, byte[]> items = readItems(context.getSpUuid(), request.getPaths());
            try (OutputStream stream = request.getStream()) {
                // Raw output needs exactly one item and no pack flag. A folder that expands to one
                // file also counts as one item, and zero items still give an empty zip.
                if (!request.isPack() && items.size() == 1) {
                    stream.write(items.values().iterator().next());
                    return null;
                }
                // The zip is not closed on its own: finish completes the archive, and the outer
                // try closes the underlying stream.
                ZipOutputStream zip = new ZipOutputStream(stream, request.getEncoding().charset);
                for (Map.Entry<String, byte[]> item : items.entrySet()) {
                    ZipEntry entry = new ZipEntry(item.getKey());
                    // Each entry's time is the current time in the client's zone, copied from Joda
                    // to java.time field by field, so milliseconds are dropped.
                    LocalDateTime local = new LocalDateTime(System.currentTimeMillis(), request.getClientTimeZone());
                    entry.setTimeLocal(java.time.LocalDateTime.of(local.getYear(), local.getMonthOfYear(), local.getDayOfMonth(),
                            local.getHourOfDay(), local.getMinuteOfHour(), local.getSecondOfMinute()));
                    zip.putNextEntry(entry);
                    zip.write(item.getValue());
                    zip.closeEntry();
                }
                // Without finish, the archive's central directory would not be written before the
                // stream closes.
                zip.finish();
            }
            // Returns null, so the operation ends DONE with no result; the caller gets only the
            // written stream.
            return null;
        });
    }
}
