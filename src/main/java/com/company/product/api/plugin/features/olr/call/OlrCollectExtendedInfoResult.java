/*
 * Call result carrying extended information as a string-to-string map, set once through the
 * constructor.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Map;

@Getter
@AllArgsConstructor
public class OlrCollectExtendedInfoResult extends Result {
    private final Map<String, String> info;
}
