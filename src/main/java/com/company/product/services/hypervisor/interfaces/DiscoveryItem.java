/*
 * Carries no state; RefreshRequest refers to items by this type.
 */
package com.company.product.services.hypervisor.interfaces;

public class DiscoveryItem {
}
