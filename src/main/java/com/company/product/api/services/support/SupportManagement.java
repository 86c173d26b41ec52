/*
 * Interface that declares no methods.
 */
package com.company.product.api.services.support;

public interface SupportManagement {
}
