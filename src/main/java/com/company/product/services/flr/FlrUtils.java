/*
 * Helpers for item-recovery sessions: validating a session id, reading an operation's state from
 * the session context kept in ephemeral storage, and turning a session listing into a FlrListDto
 * of item DTOs. Search results are narrowed to one item type and are not paged. Plain listings are
 * filtered by folder or file, sorted and cut to one page, and they report the count from before
 * paging.
 */
package com.company.product.services.flr;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.util.ephemeral.EphemeralDataService;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static com.company.product.utils.ValidationUtils.assertNotEmpty;

public class FlrUtils {

    /**
     * assertNotEmpty rejects an empty id first; UUID.fromString then throws
     * IllegalArgumentException for text that is not a UUID, and the parsed value is discarded.
     */
    public static void validateSessionUuid(String sessionUuid) {
        assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        UUID.fromString(sessionUuid);
    }

    /**
     * State of the given operation of a session, or of the operation that opened it when operationId is null.
     */
    public static FlrSessionStateDto getState(String sessionUuid, EphemeralDataService ephemeralDataService, String operationId)
            throws ItemRecoveryManagementException {
        // Anything stored under this key other than an Office 365 context, including nothing at
        // all, counts as a missing session state.
        Object context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (!(context instanceof Office365SessionContext office365Context)) {
            throw new ItemRecoveryManagementException(Lang.get("services.flr.error.no.session.state"));
        }
        ItemRecoveryOperation operation;
        // Only the map lookup runs while holding the context's LOCK; the operation found is used
        // after the lock is released.
        synchronized (office365Context.getLOCK()) {
            operation = office365Context.getOperations().get(operationId == null ? office365Context.getOpenOperationId() : operationId);
        }
        if (operation == null) {
            // The message receives operationId as passed, so it shows null when the open operation
            // was the one looked up.
            throw new ItemRecoveryManagementException(Lang.get("services.flr.error.no.operation", operationId));
        }
        return new FlrSessionStateDto(sessionUuid, DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, operation.getState()),
                operation.getReason());
    }

    public static FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result, ItemDtoFactory itemDtoFactory,
                                                                      Class<? extends PathableRestorableItem> itemType,
                                                                      FilesystemObjectNameResolverImpl resolver, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        // Items of other types are dropped; the rest keep the result's order and full paths, and
        // the count is the kept total because nothing is paged.
        List<RecoverableItemDto> items = result.getItems().stream().filter(itemType::isInstance)
                .map(i -> itemDtoFactory.createItem(i, resolver, true)).toList();
        return new FlrListDto<>(result.getPath(), items, items.size(), viewType.name());
    }

    /**
     * One page of a listing: folders first, then by name; resolver null means the resolver service's default one.
     */
    public static FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER listFilter,
                                                                boolean addFullPath, FilesystemObjectNameResolverImpl resolver,
                                                                ItemDtoFactory itemDtoFactory, ItemRecoveryResolverService resolverService,
                                                                String path, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        FilesystemObjectNameResolverImpl nameResolver = resolver == null ? resolverService.getResolver() : resolver;
        // Null or NORMAL keeps every item, FOLDERS keeps folders and FILES keeps non-folders;
        // sorting on !isFolder puts false, meaning folders, first, and ties fall back to the path.
        List<PathableRestorableItem> items = result.getItems().stream()
                .filter(i -> listFilter == null || listFilter == FlrConstants.LIST_FILTER.NORMAL
                        || (listFilter == FlrConstants.LIST_FILTER.FOLDERS) == i.isFolder())
                .sorted(Comparator.comparing((PathableRestorableItem i) -> !i.isFolder()).thenComparing(PathableRestorableItem::getPath))
                .toList();
        // Paging follows filtering and sorting: 25 matches with start 20 and limit 10 give matches
        // 20 to 24, yet the reported total stays 25; a negative start or limit makes the stream
        // throw IllegalArgumentException.
        List<RecoverableItemDto> page = items.stream().skip(start).limit(limit)
                .map(i -> itemDtoFactory.createItem(i, nameResolver, addFullPath)).toList();
        // A non-null path argument replaces the result's own path.
        return new FlrListDto<>(path == null ? result.getPath() : path, page, items.size(), viewType.name());
    }
}
