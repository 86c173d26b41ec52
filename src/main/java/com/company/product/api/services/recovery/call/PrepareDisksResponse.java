/*
 * Call result holding an untyped object array, set once through the constructor.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PrepareDisksResponse extends Result {
    private final Object[] objects;
}
