/*
 * Runs a name search over the session's savepoint in the background. It stores the total match
 * count on the operation and one page of matches as its result, and the returned id is later
 * resolved through the list-result operation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.ui.api.filter.TypedDataFilter;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class Office365SearchOperation extends AbstractOffice365Operation {

    /**
     * Finds the items below path (the root when null) whose name contains the filter text, ignoring case, and keeps
     * the page the filter asks for; found counts all matches.
     */
    public String run(String sessionUuid, String path, TypedDataFilter filter) throws ItemRecoveryServiceException {
        Office365SessionContext context = getContext(sessionUuid);
        // A null or empty path searches from the root "/".
        String root = path == null || path.isEmpty() ? "/" : path;
        // A null filter text becomes empty, which every name contains, so all items match;
        // lowering with Locale.ROOT keeps matching the same under any default locale.
        String text = filter.getText() == null ? "" : filter.getText().toLowerCase(Locale.ROOT);
        // Created once per call and used by the filter lambda for every listed item.
        FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
        // Always async, whatever the default request holds, so run returns before the listing
        // finishes.
        return start(context, new Request().setAsync(true), op -> {
            List<PathableRestorableItem> matches = backupReader.list(context.getSpUuid(), root, true).stream()
                    .filter(i -> resolver.getName(i.getPath()).toLowerCase(Locale.ROOT).contains(text)).toList();
            op.setFound(matches.size());
            // Paging example: start 20 and count 10 keep the 21st to 30th matches, while found
            // still holds the full count.
            return new FlrSessionListResult(root, true, matches.stream().skip(filter.getStart()).limit(filter.getCount()).toList());
        }).getId();
    }
}
