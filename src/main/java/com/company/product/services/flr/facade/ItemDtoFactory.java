/*
 * Converts recovery items and extended-info maps into API DTOs.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;

@Component
public class ItemDtoFactory {

    public RecoverableItemDto createItem(PathableRestorableItem item, FilesystemObjectNameResolverImpl resolver, boolean addFullPath) {
        // The name comes from the resolver applied to the item's path; the full path is set only
        // when addFullPath is true and is null otherwise.
        return new RecoverableItemDto(resolver.getName(item.getPath()), addFullPath ? item.getPath() : null, item.isFolder(),
                item.getSize(), item.getModified());
    }

    public OlrExtendedInfoDto createExtendedInfo(Map<String, String> info) {
        // The TreeMap copy sorts entries by key; a null map throws NullPointerException.
        return new OlrExtendedInfoDto(new TreeMap<>(info));
    }
}
