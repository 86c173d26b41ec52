/*
 * Holds the state of one Office 365 session: a random uuid made at construction, a LinkedHashMap
 * of operations kept in insertion order, and a LOCK object to synchronize on when using that map.
 * Only openOperationId can change after construction.
 */
package com.company.product.services.rts.office365.core.session;

import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

@Getter
@RequiredArgsConstructor
public class Office365SessionContext {
    private final Object LOCK = new Object();
    private final String uuid = UUID.randomUUID().toString();
    private final Map<String, ItemRecoveryOperation> operations = new LinkedHashMap<>();
    private final String spUuid;
    private final Object userId;
    private final DateTime startDate;
    @Setter
    private String openOperationId;
}
