/*
 * Stands in for the Microsoft 365 tenant (Graph API) that recovered items are written to and forwarded mail is sent
 * through: it records each recovered and forwarded item in memory.
 */
package com.company.product.services.rts.office365.core.host;

import lombok.Getter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Getter
@Component
public class RecordingOffice365Tenant implements Office365Tenant {
    public record Recovered(String account, String folder, String name, byte[] content) {
    }

    public record Forwarded(List<String> to, List<String> cc, String subject, String body, Map<String, byte[]> attachments) {
    }

    private final List<Recovered> recovered = new CopyOnWriteArrayList<>();
    private final List<Forwarded> forwarded = new CopyOnWriteArrayList<>();

    @Override
    public void recover(String account, String folder, String name, byte[] content) {
        recovered.add(new Recovered(account, folder, name, content));
    }

    @Override
    public void forward(List<String> to, List<String> cc, String subject, String body, Map<String, byte[]> attachments) {
        forwarded.add(new Forwarded(to, cc, subject, body, attachments));
    }
}
