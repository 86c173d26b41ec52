/*
 * Immutable request naming the one support bundle that ManageSupportBundleOperation.remove
 * deletes.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.support.bundle.model.SupportBundle;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RemoveSupportBundleRequest {
    private final SupportBundle supportBundle;
}
