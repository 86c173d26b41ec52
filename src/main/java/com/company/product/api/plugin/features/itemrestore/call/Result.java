/*
 * Empty base type extended by call results such as PrepareDisksResponse.
 */
package com.company.product.api.plugin.features.itemrestore.call;

public class Result {
}
