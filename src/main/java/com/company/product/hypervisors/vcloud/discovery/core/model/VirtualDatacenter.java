/*
 * Persists a vCloud virtual datacenter in VcloudVdcs. It links the datacenter to the vCenter that
 * backs it and to the director it was discovered on.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity(name = "VcloudVirtualDatacenter")
@Table(name = "VcloudVdcs")
@Getter
@Setter
public class VirtualDatacenter implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String uuid;
	/**
	 * The vCenter is stored as a virtualCenterId foreign key.
	 */
	@ManyToOne
	@JoinColumn(name = "virtualCenterId")
	private VirtualCenter virtualCenter;
	@ManyToOne
	@JoinColumn(name = "discoveryItemId")
	private VcloudDiscoveryItem discoveryItem;
}
