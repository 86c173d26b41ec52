/*
 * Parameters of an item download from a recovery session: paths with origin paths, the target
 * stream, packing, client time zone, options, encoding and hostname.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

@Getter
@Setter
@Accessors(chain = true)
public class ItemDownloadRequest extends Request {
    public enum ENCODING {
        /**
         * DEFAULT and UTF8 both map to UTF-8; CP437 looks up IBM437 when the enum loads, so a JVM
         * lacking that charset fails class initialization.
         */
        DEFAULT(StandardCharsets.UTF_8),
        UTF8(StandardCharsets.UTF_8),
        CP437(Charset.forName("IBM437"));

        public final Charset charset;

        ENCODING(Charset charset) {
            this.charset = charset;
        }
    }

    private String uuid;
    private List<String> paths;
    private List<String> originPaths;
    private OutputStream stream;
    private boolean pack;
    private DateTimeZone clientTimeZone;
    private Map<String, String> options;
    private ENCODING encoding;
    private String hostname;
}
