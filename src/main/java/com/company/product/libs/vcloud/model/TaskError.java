/*
 * Text and status code of an error vCloud Director returned, with 400 for a rejected request.
 */
package com.company.product.libs.vcloud.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskError {
	private String message;
	private int statusCode;
}
