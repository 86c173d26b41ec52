/*
 * Request to forward items of a session as a message with recipients, subject and body. Unlike
 * DownloadRequest, the time offset here is a primitive int, so it defaults to 0 rather than null.
 */
package com.company.product.api.services.recovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Map;

@Getter
@Setter
@Accessors(chain = true)
public class ForwardRequest {
    private String sessionUuid;
    private List<String> to;
    private List<String> cc;
    private String subject;
    private String body;
    private List<String> names;
    private List<String> paths;
    private int clientTimeOffsetToUtc;
    private boolean pack;
    private Map<String, String> options;
    private DownloadRequest.ENCODING encoding;
}
