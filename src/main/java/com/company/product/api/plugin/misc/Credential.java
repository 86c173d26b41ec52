/*
 * Holds a host list, a username and a password, set only through the constructor.
 */
package com.company.product.api.plugin.misc;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Credential {
	private List<String> hosts;
	private String username;
	private String password;
}
