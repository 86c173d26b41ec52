/*
 * Builds the outgoing mail settings from JVM system properties, read afresh on each call, so
 * nothing is cached in the service.
 */
package com.company.product.services.notification.message.email;

import com.company.product.services.notification.message.email.dto.EmailSettings;
import org.springframework.stereotype.Service;

@Service
public class EmailService {
    public EmailSettings getConfiguration() {
        return new EmailSettings(System.getProperty("email.smtp.host"),
                Integer.parseInt(System.getProperty("email.smtp.port", "25")),
                System.getProperty("email.from"));
    }
}
