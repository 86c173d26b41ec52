/*
 * Holds a single type name, with Lombok-generated accessors, equality and an all-arguments
 * constructor.
 */
package com.company.product.services.inventory.core.type;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TypeInfo {
	private String typeName;
}
