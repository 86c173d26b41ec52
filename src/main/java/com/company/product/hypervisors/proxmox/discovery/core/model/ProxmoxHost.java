package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ProxmoxHosts")
@Getter
@Setter
public class ProxmoxHost implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/** The node name the Proxmox VE API addresses this host by. */
	private String apiHostId;
	private String address;
	private int port;
	private String username;
	private String password;
}
