package com.company.product.services.rts.office365.core.host;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The Microsoft 365 tenant that recovered items are written to and forwarded items are sent through.
 */
public interface Office365Tenant {
    void recover(String account, String folder, String name, byte[] content) throws IOException;

    void forward(List<String> to, List<String> cc, String subject, String body, Map<String, byte[]> attachments) throws IOException;
}
