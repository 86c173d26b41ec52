package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

/** A vCloud VM; morRef is the vCenter MOR of the VM behind it. */
@Entity(name = "VcloudVirtualMachine")
@Table(name = "VcloudVms")
@Getter
@Setter
public class VirtualMachine implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String uuid;
	private String morRef;
	@ManyToOne
	@JoinColumn(name = "vappId")
	private Vapp vapp;
	@ManyToOne
	@JoinColumn(name = "discoveryItemId")
	private VcloudDiscoveryItem discoveryItem;
}
