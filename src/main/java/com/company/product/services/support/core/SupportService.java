/*
 * Builds a support bundle's zip file name: the time is formatted in the English timestamp format,
 * put into a localized name template, then suffixed with .zip and rendered as a file name.
 */
package com.company.product.services.support.core;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class SupportService {
    public String generateSupportBundleFileName(DateTime time) {
        String name = Lang.get("services.support.bundle.default.fname", RenderingUtils.prettyDateEn(time, LocaleUtils.getTimestampFormat4En()));
        return RenderingUtils.renderFilename(name + ".zip", "-");
    }
}
