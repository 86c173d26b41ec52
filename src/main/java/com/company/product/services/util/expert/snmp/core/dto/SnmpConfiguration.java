/*
 * Mutable SNMP settings with defaults taken from SnmpIntegrationConstants and chainable Lombok
 * setters, plus a check that enough is set to send for the chosen version.
 */
package com.company.product.services.util.expert.snmp.core.dto;

import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants;

import java.net.InetAddress;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/** One snapshot of the SNMP trap settings; secrets stay out of toString. */
@Data
@Accessors(chain = true)
public class SnmpConfiguration {
	private String host;
	private int port = SnmpIntegrationConstants.PORT_UDP;
	private SnmpIntegrationConstants.TRANSPORT transport = SnmpIntegrationConstants.TRANSPORT.UDP;
	private int requestTimeoutWithRetries = SnmpIntegrationConstants.DEFAULT_REQUEST_TIMEOUT;
	private int retries = SnmpIntegrationConstants.DEFAULT_RETRY_COUNT;
	private SnmpIntegrationConstants.VERSION version = SnmpIntegrationConstants.DEFAULT_VERSION;
	/**
	 * The engine id is kept out of toString together with the password, encryption password and
	 * community string.
	 */
	@ToString.Exclude
	private byte[] localEngineId;
	private String sysName;
	private String sysContact;
	private String sysLocation;
	private String sysDescription;
	private String username;
	@ToString.Exclude
	private String password;
	@ToString.Exclude
	private String encryptionPassword;
	@ToString.Exclude
	private String communityString;
	private SnmpIntegrationConstants.SECURITY_LEVEL securityLevel = SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL;
	private SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL authenticationProtocol = SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL;
	private SnmpIntegrationConstants.PRIVACY_PROTOCOL privacyProtocol = SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL;
	private String localHostname;
	private InetAddress resolvedHost;

	/** A trap can be sent: there is a host and, for the version, a community or a user. */
	public boolean isValid() {
		// V3 needs a username and ignores the community string; any other version needs the
		// community string. E.g. a host, version V3 and a community string but no username is
		// invalid.
		return !isEmpty(host) && (version == SnmpIntegrationConstants.VERSION.V3 ? hasUserInfo() : !isEmpty(communityString));
	}

	public boolean hasUserInfo() {
		// Tests the version too, so a username set under a non-V3 version does not count.
		return version == SnmpIntegrationConstants.VERSION.V3 && !isEmpty(username);
	}

	private static boolean isEmpty(String value) {
		// Only null and zero length count as empty; a string of spaces counts as set.
		return value == null || value.isEmpty();
	}
}
