/*
 * Read-only savepoint lookups through GenericResolver, each in a read-only transaction.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavepointService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public Savepoint getById(Long id) throws SavepointServiceException {
        // Returns what the resolver gives for the id; DiskMountSessionOpenOperation treats a null
        // result as not found.
        return gr.get(Savepoint.class, id);
    }

    @Transactional(readOnly = true)
    public Savepoint getSavepoint(BackupObject backupObject, String savepointVid) throws SavepointServiceException {
        // The vid is turned into a numeric id first; the savepoint must then belong to the given
        // backup object.
        Savepoint savepoint = getById(InventoryTypeService.getIdFromVid(savepointVid));
        // A missing savepoint and one that belongs to another backup object give the same error
        // naming the vid; Objects.equals also counts two nulls as a match.
        if (savepoint == null || !Objects.equals(savepoint.getBackupObjectSavepointId(), backupObject.getId())) {
            throw new SavepointServiceException(Lang.get("services.savepoint.not.found", savepointVid));
        }
        return savepoint;
    }
}
