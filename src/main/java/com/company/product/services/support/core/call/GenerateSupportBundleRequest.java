/*
 * Mutable, chainable parameters for generating a support bundle: the bundle, flags for UI origin
 * and for skipping on lock failure, an attachment with its name, and a time range with its time
 * zone id.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.support.bundle.model.SupportBundle;
import java.io.File;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class GenerateSupportBundleRequest {
    private SupportBundle supportBundle;
    private boolean fromUI;
    private boolean skipOnLockFail;
    private File attachment;
    private String attachmentName;
    private DateTime startDate;
    private DateTime endDate;
    private String timezoneId;
}
