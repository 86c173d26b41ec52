/*
 * Forwards savepoint items by mail through the tenant, inside an operation whose id is returned.
 * Attachments are built fully in memory and sent in one forward call. In pack mode they are a
 * single zip of everything readItems yields; otherwise there is one attachment per path, read
 * directly.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.rts.office365.core.host.Office365Tenant;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365ForwardOperation extends AbstractOffice365Operation {

    @Autowired
    private Office365Tenant tenant;

    /**
     * Sends the items as attachments named by the request's names, or packed in one zip named resultingFilename.
     */
    public String run(ItemForwardRequest request) throws ItemRecoveryServiceException {
        Office365SessionContext context = getContext(request.getSessionUuid());
        return start(context, request, op -> {
            Map<String, byte[]> attachments = new LinkedHashMap<>();
            if (request.isPack()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Closing the zip at the end of this try finishes the archive before its bytes are
                // taken below.
                try (ZipOutputStream zip = new ZipOutputStream(bytes, request.getEncoding().charset)) {
                    for (Map.Entry<String, byte[]> item : readItems(context.getSpUuid(), request.getPaths()).entrySet()) {
                        zip.putNextEntry(new ZipEntry(item.getKey()));
                        zip.write(item.getValue());
                        zip.closeEntry();
                    }
                }
                // For example, resultingFilename "items" gives the attachment "items.zip".
                attachments.put(request.getResultingFilename() + ".zip", bytes.toByteArray());
            } else {
                // Each path is read as one item, without expanding folders, and paired with the
                // name at the same index, so names needs at least as many entries as paths; a
                // repeated name keeps the later content.
                List<String> paths = request.getPaths();
                for (int i = 0; i < paths.size(); i++) {
                    attachments.put(request.getNames().get(i), backupReader.read(context.getSpUuid(), paths.get(i)));
                }
            }
            // A null cc becomes an empty list; to, subject and body are passed through unchanged.
            tenant.forward(request.getTo(), request.getCc() == null ? new ArrayList<>() : request.getCc(), request.getSubject(), request.getBody(), attachments);
            return null;
        }).getId();
    }
}
