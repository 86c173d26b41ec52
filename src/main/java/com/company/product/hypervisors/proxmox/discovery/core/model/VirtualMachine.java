/*
 * Maps a Proxmox guest VM, stored in the ProxmoxVms table under the entity name
 * ProxmoxVirtualMachine, to the host it runs on and to its IP addresses.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import jakarta.persistence.*;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity(name = "ProxmoxVirtualMachine")
@Table(name = "ProxmoxVms")
@Getter
@Setter
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	/**
	 * The guest's numeric id on the host, kept apart from the database id.
	 */
	private Integer vmId;
	private boolean windowsPlatform;
	/**
	 * Loaded lazily, so ProxmoxUtils reattaches the host before reading its connection data.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "host_id")
	private ProxmoxHost host;
	/**
	 * Each address is a row of ProxmoxVmIpAddresses keyed by vm_id.
	 */
	@ElementCollection
	@CollectionTable(name = "ProxmoxVmIpAddresses", joinColumns = @JoinColumn(name = "vm_id"))
	@Column(name = "ip_address")
	private List<String> ipAddresses = new ArrayList<>();
}
