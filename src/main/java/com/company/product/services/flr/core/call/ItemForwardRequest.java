/*
 * Parameters for sending recovered items by mail: recipients, subject, body, item names, paths
 * with origin paths, a resulting file name, time zone, packing and options.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

@Getter
@Setter
@Accessors(chain = true)
public class ItemForwardRequest extends Request {
    private String sessionUuid;
    private List<String> to;
    private List<String> cc;
    private String subject;
    private String body;
    private List<String> names;
    private List<String> paths;
    private List<String> originPaths;
    private String resultingFilename;
    private DateTimeZone clientTimeZone;
    private boolean pack;
    private Map<String, String> options;
    /**
     * Reuses the download request's encoding enum.
     */
    private ItemDownloadRequest.ENCODING encoding;
}
