/*
 * Helper that turns a requested stop into a ScanServerServiceException with a localized reason.
 */
package com.company.product.services.ransomware.util;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;

public class RansomwareUtils {
    public static void assertNotStopped(StopListener stopListener) throws ScanServerServiceException {
        // A null listener means nothing can ask for a stop, so the check passes.
        if (stopListener != null && stopListener.isStopped()) {
            throw new ScanServerServiceException(Lang.get("services.ransomware.scan.stop.reason"));
        }
    }
}
