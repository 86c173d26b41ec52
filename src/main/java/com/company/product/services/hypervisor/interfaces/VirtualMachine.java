/*
 * Identifiable VM with name, Windows flag and IP addresses; vids of type VM resolve here.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

public interface VirtualMachine extends Identifiable {
	String getName();

	boolean isWindowsPlatform();

	List<String> getIpAddresses();
}
