/*
 * Holds a command's exit code, with mutable Lombok accessors.
 */
package com.company.product.api.plugin.features.transporter.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteCommandResponse {
	private Integer exitCode;

	/**
	 * A null exit code counts as not OK; the null check must come first because comparing to 0
	 * unboxes the Integer.
	 */
	public boolean isOk() {
		return exitCode != null && exitCode == 0;
	}
}
