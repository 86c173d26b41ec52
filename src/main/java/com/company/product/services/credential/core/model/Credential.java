/*
 * JPA entity for stored logins: a username with a password or a private key, and the credential
 * type stored by constant name.
 */
package com.company.product.services.credential.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "Credentials")
@Getter
@Setter
@Accessors(chain = true)
public class Credential implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String username;
	private String password;
	/**
	 * Widened so a full private key text fits; the column holds at most 16384 characters.
	 */
	@Column(length = 16384)
	private String privateKey;
	@Enumerated(EnumType.STRING)
	private CommonConstants.CREDENTIAL_TYPE type;
}
