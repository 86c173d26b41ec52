/*
 * Request to download paths of a session under one file name, with a client time offset, a name
 * encoding (DEFAULT, UTF8 or CP437), a pack flag and free-form options.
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
public class DownloadRequest {
    public enum ENCODING {
        DEFAULT,
        UTF8,
        CP437
    }

    private String sessionUuid;
    private List<String> paths;
    private String fileName;
    private Integer clientTimeOffsetToUtc;
    private ENCODING encoding;
    private boolean pack;
    private Map<String, String> options;
}
