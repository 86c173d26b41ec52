/*
 * Persists a vCloud Director endpoint with the host and credentials the product uses to reach it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

/** A vCloud Director the product discovers and works with. */
@Entity
@Table(name = "VcloudDiscoveryItems")
@Getter
@Setter
public class VcloudDiscoveryItem implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	/**
	 * VcloudUtils.createVcloudService connects with this host, username and password.
	 */
	private String host;
	private String username;
	private String password;
}
