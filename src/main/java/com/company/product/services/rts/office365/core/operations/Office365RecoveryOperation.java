/*
 * Restores savepoint items into a Microsoft 365 account by starting an operation that reads them
 * through readItems and hands each one to the tenant.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.rts.office365.core.host.Office365Tenant;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365RecoveryOperation extends AbstractOffice365Operation {

    @Autowired
    private Office365Tenant tenant;

    /**
     * Writes each item (folders with everything below them) into the target account's folder.
     */
    public void run(Office365RecoveryRequest request) throws ItemRecoveryManagementException {
        // Every failure is wrapped in ItemRecoveryManagementException, including a missing session
        // and a synchronous failure thrown by start.
        try {
            Office365SessionContext context = getContext(request.getSessionUuid());
            // The operation id is not returned, so callers cannot poll this run. Whether a failure
            // reaches the caller depends on the default request: a synchronous run throws through
            // start.
            start(context, new Request(), op -> {
                for (Map.Entry<String, byte[]> item : readItems(context.getSpUuid(), request.getPaths()).entrySet()) {
                    // Items are sent one at a time, so a failure partway leaves earlier items
                    // already recovered. Names are the relative keys from readItems, for example
                    // "Inbox/m1.eml".
                    tenant.recover(request.getTargetAccount(), request.getTargetFolder(), item.getKey(), item.getValue());
                }
                return null;
            });
        } catch (Exception e) {
            throw new ItemRecoveryManagementException(e);
        }
    }
}
