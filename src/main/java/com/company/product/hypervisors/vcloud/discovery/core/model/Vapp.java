/*
 * Persists a vCloud vApp in VcloudVapps and links it through discoveryItemId to the director it
 * was found on.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "VcloudVapps")
@Getter
@Setter
public class Vapp implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String uuid;
	/**
	 * VirtualMachineService.store copies this link onto each VM it files under the vApp.
	 */
	@ManyToOne
	@JoinColumn(name = "discoveryItemId")
	private VcloudDiscoveryItem discoveryItem;
}
