/*
 * Holds the SMTP host, port and sender address as a Lombok data object with generated accessors,
 * equals and hashCode.
 */
package com.company.product.services.notification.message.email.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
public class EmailSettings {
    private String host;
    private int port;
    private String from;

    public boolean isValid() {
        // Valid only when host and sender are non-blank and port is positive, so null fails like
        // blank.
        return StringUtils.isNotBlank(host) && port > 0 && StringUtils.isNotBlank(from);
    }
}
