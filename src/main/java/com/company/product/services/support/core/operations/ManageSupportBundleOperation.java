/*
 * Removes a support bundle under an exclusive REMOVE lock: first the bundle's file in the
 * support-data storage folder, if a file name is set, then the bundle record.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.storage.core.StorageFolderService;
import java.io.File;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageSupportBundleOperation extends AbstractSupportBundleOperation {
    @Autowired
    private StorageFolderService storageFolderService;

    public void remove(RemoveSupportBundleRequest request) throws Exception {
        SupportBundle sb = request.getSupportBundle();
        // Throws LockServiceException before anything is deleted if another operation holds this
        // bundle's lock.
        LockResult lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.remove")), LockingConstants.LOCK_REASON.REMOVE);
        try {
            if (sb.getFilename() != null) {
                // deleteQuietly does not throw on a missing file or a failed delete, so the record
                // is still removed.
                FileUtils.deleteQuietly(new File(storageFolderService.getFolder("support-data"), sb.getFilename()));
            }
            gr.write(() -> gr.remove(sb));
        } finally {
            // Unlocking in finally frees the bundle even when the delete or the write fails.
            lockService.unlock(lock);
        }
    }
}
