package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

/** A vCenter attached to a vCloud Director; vcloudUuid is its id there. */
@Entity(name = "VcloudVirtualCenter")
@Table(name = "VcloudVirtualCenters")
@Getter
@Setter
public class VirtualCenter implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String vcloudUuid;
	private String host;
	private String username;
	private String password;
}
