/*
 * Sends an SNMP trap for each stored event while the integration setting is on, using settings
 * read into one shared configuration snapshot. At startup init makes sure a persistent local
 * engine id exists, then calls initialize, which attaches or detaches the raw event listener. The
 * setting-change handlers either toggle the integration or reload the snapshot, and each reload
 * also rebuilds the process-wide SNMPv3 USM user. handleRawEvent builds the trap at event time
 * from the current snapshot and passes the send to SnmpTrapDelivery, whose comments call it
 * asynchronous; it runs sendTrap with a new Snmp session for each trap.
 */
package com.company.product.services.util.expert.snmp.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SensitiveSettingChangedEvent;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.snmp.core.dto.SnmpConfiguration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.StringUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.TlsAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.transport.TLSTM;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Snmp Integration Service manages the basic settings and connections for use of SNMP traps. It reacts to event
 * system configuration changes and SNMP config changes, it also listens to events for sending SNMP traps.
 */
@Service
public class SnmpIntegrationService {
	/**
	 * Used for logging, and also as the event source: the raw listener is attached to it and
	 * detached from it in initialize.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Written only in initialize and read without a lock in handleRawEvent, so volatile makes a
	 * toggle visible to event threads.
	 */
	private volatile boolean useIntegration = false;
	/**
	 * Never changed in place, only replaced as a whole by loadSettings or invalidateCredentials.
	 * Readers copy the reference once, so one trap always uses one consistent snapshot. The
	 * delivery reads it through the supplier bound in init.
	 */
	private static volatile SnmpConfiguration loadedConfiguration = new SnmpConfiguration();

	@Autowired
	private SnmpTrapDelivery delivery;

	/**
	 * Makes the compare-and-initialize in switchIntegration atomic, so two concurrent toggles
	 * cannot both act.
	 */
	private final Object lifecycleLock = new Object();
	/**
	 * A single instance is kept so that the object passed to un is the same one that was passed to
	 * on.
	 */
	private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;
	/**
	 * Static because reconfigureGlobalUserList changes the process-wide SecurityModels singleton,
	 * not state owned by this instance.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Sent as the snmpTrapOID value of every trap; the format gives 1.3.6.1.4.1.67409.1.1.1.2.0.1.
	 */
	private static final OID GENERIC_EVENT_OID = new OID(String.format("1.3.6.1.4.1.%d.%d.%d.%d.%d.%d.%d",
		SnmpIntegrationConstants.ENTERPRISE_ID, SnmpIntegrationConstants.DEPARTMENT_ID, SnmpIntegrationConstants.DEPARTMENT_ROOT, SnmpIntegrationConstants.PRODUCT_ROOT,
		SnmpIntegrationConstants.EVENTS_ROOT, SnmpIntegrationConstants.NOTIFICATIONS_PREFIX, SnmpIntegrationConstants.GENERIC_EVENT));

	/**
	 * Parent of the per-field OIDs; field 10 becomes 1.3.6.1.4.1.67409.1.1.1.3.10.
	 */
	private static final OID EVENT_FIELDS_ROOT_OID = new OID(String.format("1.3.6.1.4.1.%d.%d.%d.%d.%d",
		SnmpIntegrationConstants.ENTERPRISE_ID, SnmpIntegrationConstants.DEPARTMENT_ID, SnmpIntegrationConstants.DEPARTMENT_ROOT, SnmpIntegrationConstants.PRODUCT_ROOT,
		SnmpIntegrationConstants.EVENT_FIELDS_ROOT));

	/**
	 * Changing any of these names triggers a reload. It must stay in step with the keys read in
	 * readConfiguration, or an edited setting would not take effect until the next reload.
	 */
	private static final Set<String> SNMP_CONFIGURATION_SETTINGS = Set.of(
		"system.events.snmp.host",
		"system.events.snmp.port",
		"system.events.snmp.transport",
		"system.events.snmp.request.timeout",
		"system.events.snmp.request.retries",
		"system.events.snmp.version",
		"system.events.snmp.local.engine.id",
		"system.events.snmp.sys.name",
		"system.events.snmp.sys.contact",
		"system.events.snmp.sys.location",
		"system.events.snmp.sys.description",
		"system.events.snmp.username",
		"system.events.snmp.password",
		"system.events.snmp.encryption.password",
		"system.events.snmp.community.string",
		"system.events.snmp.security.level",
		"system.events.snmp.authentication.protocol",
		"system.events.snmp.privacy.protocol");

	/**
	 * Binds the supplier first so the delivery can always read the current snapshot. The engine id
	 * record is written before initialize so that readConfiguration decodes the stored id instead
	 * of creating a new one.
	 */
	@PostConstruct
	private void init() {
		this.delivery.bind(() -> loadedConfiguration);

		new RunAsClosureNoReturn() {

			@Override
			public void execute() throws Exception {
				// Index 0 is the on/off flag and index 1 is the stored engine id; the order of the
				// names sets these indexes.
				List<String> values = settingsService.getValues("system.events.use.snmp.integration", "system.events.snmp.local.engine.id");

				// create a new identifier for the local application, not importing it creates a new identifier each time
				//   the application is restarted, making persistent registration on other servers impossible
				if (StringUtils.isEmpty(values.get(1))) {
					createLocalEngineIdRecord();
				}

				// Boolean.valueOf(null) is false, so a missing flag leaves the integration off.
				// initialize runs even for false, so the delivery is always told the starting
				// state.
				initialize(Boolean.valueOf(values.get(0)));
			}

		}.runAsMasterSystemNoException();

		this.alerter.addListenersForInstance(this);
	}

	/**
	 * Only the master tenant reacts. The toggle returns early because initialize(true) already
	 * reloads the settings. Other SNMP keys reload the snapshot even while the integration is off,
	 * so it is current when the integration is turned on.
	 */
	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}
		String newValue = event.getNewValue();
		String name = event.getName();
		if ("system.events.use.snmp.integration".equals(name)) {
			switchIntegration(Boolean.valueOf(newValue));
			return;
		}

		if (isSnmpConfigurationSetting(name)) {
			loadSettings();
		}
	}

	/**
	 * Changes to sensitive settings such as passwords arrive as this separate event type; the
	 * toggle is not handled here.
	 */
	@EventListener
	private void onSensitiveSettingChanged(SensitiveSettingChangedEvent event) {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}
		if (isSnmpConfigurationSetting(event.getName())) {
			loadSettings();
		}
	}

	/**
	 * Acts only on a real change. Enabling twice makes the second call a no-op, so the listener is
	 * never attached twice.
	 */
	private void switchIntegration(Boolean enable) {
		synchronized (this.lifecycleLock) {
			if (!enable.equals(useIntegration)) {
				initialize(enable);
			}
		}
	}

	/**
	 * The steps run in order: tell the delivery, load the settings, set the flag, log, then attach
	 * or detach the listener. The snapshot is loaded before the flag turns true, so no event sees
	 * the integration on with stale settings. Disabling keeps the old snapshot in place.
	 */
	private void initialize(Boolean enable) {
		this.delivery.integrationChanged(enable);
		if (enable) {
			loadSettings();
		}

		this.useIntegration = enable;
		// The current snapshot is logged through its String.valueOf form.
		this.alerter.l7info(enable
				? "services.expert.snmp.event.enabled"
				: "services.expert.snmp.event.disabled",
			"system.events.use.snmp.integration",
			String.valueOf(loadedConfiguration));

		if (enable) {
			this.alerter.on(Event.class, this.rawEventListener);
		} else {
			this.alerter.un(Event.class, this.rawEventListener);
		}
	}

	/**
	 * The snapshot is replaced only if readConfiguration returns. A bad value, such as a port of
	 * "abc" (NumberFormatException) or an unknown enum name, is logged and the previous snapshot
	 * stays. A failure inside reconfigureGlobalUserList is also only logged, but by then the new
	 * snapshot is already published.
	 */
	private void loadSettings() {
		try {
			SnmpConfiguration configuration = readConfiguration();
			// Publishing and rebuilding under the USM lock keeps the user and the snapshot in step.
			synchronized (LOCK) {
				loadedConfiguration = configuration;
				reconfigureGlobalUserList(loadedConfiguration);
			}
		} catch (Throwable t) {
			this.alerter.error(t);
		}
	}

	/**
	 * Replaces the snapshot with a default SnmpConfiguration, discarding the held credentials, and
	 * rebuilds the USM state from it. Only the master tenant may do this.
	 */
	public void invalidateCredentials() {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}

		synchronized (LOCK) {
			loadedConfiguration = new SnmpConfiguration();
			try {
				reconfigureGlobalUserList(loadedConfiguration);
			} catch (Throwable t) {
				this.alerter.error(t);
			}
		}
	}

	/**
	 * Setter index i must match the i-th name requested. Only null falls back to a default (port
	 * 162, UDP, timeout 1000, retries 0), so an empty string for a numeric or enum setting throws.
	 * For example, "10162" at index 1 gives port 10162. An empty engine id makes a new random one
	 * on each reload.
	 */
	private SnmpConfiguration readConfiguration() throws Exception {
		List<String> values = this.settingsService.getValues(
				"system.events.snmp.host",
				"system.events.snmp.port",
				"system.events.snmp.transport",
				"system.events.snmp.request.timeout",
				"system.events.snmp.request.retries",
				"system.events.snmp.version",
				"system.events.snmp.local.engine.id",
				"system.events.snmp.sys.name",
				"system.events.snmp.sys.contact",
				"system.events.snmp.sys.location",
				"system.events.snmp.sys.description",
				"system.events.snmp.username",
				"system.events.snmp.password",
				"system.events.snmp.encryption.password",
				"system.events.snmp.community.string",
				"system.events.snmp.security.level",
				"system.events.snmp.authentication.protocol",
				"system.events.snmp.privacy.protocol");

		SnmpConfiguration configuration = new SnmpConfiguration()
			.setHost(values.get(0))
			.setPort(values.get(1) == null
				? SnmpIntegrationConstants.PORT_UDP
				: Integer.parseInt(values.get(1)))
			.setTransport(values.get(2) == null
				? SnmpIntegrationConstants.TRANSPORT.UDP
				: SnmpIntegrationConstants.TRANSPORT.valueOf(values.get(2)))
			.setRequestTimeoutWithRetries(values.get(3) == null
				? SnmpIntegrationConstants.DEFAULT_REQUEST_TIMEOUT
				: Integer.parseInt(values.get(3)))
			.setRetries(values.get(4) == null
				? SnmpIntegrationConstants.DEFAULT_RETRY_COUNT
				: Integer.parseInt(values.get(4)))
			.setVersion(values.get(5) == null
				? SnmpIntegrationConstants.DEFAULT_VERSION
				: SnmpIntegrationConstants.VERSION.valueOf(values.get(5)))
			.setLocalEngineId(StringUtils.isEmpty(values.get(6))
				? MPv3.createLocalEngineID()
				: Base64.decodeBase64(values.get(6)))
			.setSysName(values.get(7))
			.setSysContact(values.get(8))
			.setSysLocation(values.get(9))
			.setSysDescription(values.get(10))
			.setUsername(values.get(11))
			.setPassword(values.get(12))
			.setEncryptionPassword(values.get(13))
			.setCommunityString(values.get(14))
			.setSecurityLevel(values.get(15) == null
				? SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL
				: SnmpIntegrationConstants.SECURITY_LEVEL.valueOf(values.get(15)))
			.setAuthenticationProtocol(values.get(16) == null
				? SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL
				: SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL.valueOf(values.get(16)))
			.setPrivacyProtocol(values.get(17) == null
				? SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL
				: SnmpIntegrationConstants.PRIVACY_PROTOCOL.valueOf(values.get(17)));

		// A missing hostname is replaced by localized text. addSystemInfo then uses it when no
		// sysName is set.
		String localHostname = NetUtils.getHostname();
		configuration.setLocalHostname(localHostname == null
				? Lang.get("services.expert.snmp.no.hostname")
				: localHostname);

		// Resolving at load time keeps DNS lookups off the send path. An empty or unresolvable
		// host leaves null, and createTargetAddress resolves again for each send.
		updateResolvedTargetHost(configuration, values.get(0));

		return configuration;
	}

	private void updateResolvedTargetHost(SnmpConfiguration configuration, String host) {
		if (StringUtils.isEmpty(host)) {
			configuration.setResolvedHost(null);
			return;
		}

		try {
			configuration.setResolvedHost(InetAddress.getByName(host));
		} catch (UnknownHostException e) {
			configuration.setResolvedHost(null);
		}
	}

	/**
	 * Stores the new engine id as Base64 so it survives restarts. A failure is only logged; init
	 * still continues, and readConfiguration then creates an id that lasts only for this run.
	 */
	private void createLocalEngineIdRecord() {
		try {
			byte[] engineId = MPv3.createLocalEngineID();

			this.settingsService.setValue("system.events.snmp.local.engine.id",
				Base64.encodeBase64String(engineId));
		} catch (Exception e) {
			this.alerter.error(e);
		}
	}

	/**
	 * Builds a new USM bound to the snapshot's engine id and registers it in the global
	 * SecurityModels under the USM model id. The configured user is then added to it, with an
	 * empty password or encryption password becoming a null passphrase. Without user info the USM
	 * model is removed entirely.
	 */
	private void reconfigureGlobalUserList(SnmpConfiguration configuration) {
		synchronized (LOCK) {
			if (configuration.hasUserInfo()) {
				// The final argument is the engine boots count, passed as 0.
				USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(configuration.getLocalEngineId()), 0);
				SecurityModels.getInstance().addSecurityModel(usm);

				usm.addUser(new OctetString(configuration.getUsername()),
					new UsmUser(
						new OctetString(configuration.getUsername()),
						toAuthenticationProtocol(configuration.getAuthenticationProtocol()),
						StringUtils.isEmpty(configuration.getPassword())
							? null
							: new OctetString(configuration.getPassword()),
						toPrivacyProtocol(configuration.getPrivacyProtocol()),
						StringUtils.isEmpty(configuration.getEncryptionPassword())
							? null
							: new OctetString(configuration.getEncryptionPassword())
					));
			} else {
				SecurityModels.getInstance().removeSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
			}
		}
	}

	/**
	 * The generation and the snapshot are each read once, and the same values go with the trap to
	 * the delivery. A reload during delivery therefore does not mix old and new settings.
	 */
	private void handleRawEvent(Enum source, BasicEvent event, Event databaseEvent) {
		long generation = this.delivery.generation();
		SnmpConfiguration configuration = loadedConfiguration;
		// Events are silently dropped while the integration is off, when there is no stored event,
		// or when the snapshot is not valid.
		if (!this.useIntegration || databaseEvent == null || !configuration.isValid()) {
			return;
		}

		String eventName = databaseEvent.getName();
		final String tenant;
		final PDU trap;
		try {
			// copying the tenant so the asynchronous delivery reports the tenant the event was raised in
			tenant = MultitenancyInfoService.getTenantIdentifier();
			// the trap is created here so its values (such as the uptime) reflect the moment of the event
			//   rather than the moment of the asynchronous delivery
			trap = createTrap(configuration, databaseEvent, tenant);
		} catch (Exception e) {
			// A failure to build the trap goes to the delivery instead of propagating back to the
			// code that raised the event.
			this.delivery.failed(generation, configuration, eventName, e);
			return;
		}

		// The lambda captures the snapshot and the ready-built trap, so sendTrap does not depend
		// on state that may change before it runs.
		this.delivery.submit(
			generation,
			configuration,
			tenant,
			eventName,
			() -> sendTrap(configuration, trap));
	}

	/**
	 * V2C uses a plain PDU. V3 uses a ScopedPDU whose context engine id is the local engine id and
	 * whose context name is the product name.
	 */
	private PDU createTrap(SnmpConfiguration configuration, Event databaseEvent, String tenant) {
		PDU pdu = switch (configuration.getVersion()) {
			case V2C -> new PDU();
			case V3 -> {
				ScopedPDU scoped = new ScopedPDU();
				scoped.setContextEngineID(new OctetString(configuration.getLocalEngineId()));
				scoped.setContextName(new OctetString(VersionService.getProductVersion().getProductName()));
				yield scoped;
			}
			default -> throw new FeatureNotSupportedException("unsupported version: " + configuration.getVersion());
		};
		pdu.setType(PDU.TRAP);
		addTrapBindings(pdu, configuration, databaseEvent, tenant);

		return pdu;
	}

	/**
	 * V2C authenticates by community string. For V3 the security name is the username, which must
	 * match the USM user registered by reconfigureGlobalUserList. Each call opens a new transport
	 * and Snmp, and try-with-resources closes them. No response listener is given because a TRAP
	 * expects no reply.
	 */
	private void sendTrap(SnmpConfiguration configuration, PDU pdu) throws IOException {
		Target target = switch (configuration.getVersion()) {
			case V2C -> {
				CommunityTarget<Address> communityTarget = new CommunityTarget<>();
				communityTarget.setCommunity(new OctetString(configuration.getCommunityString()));
				communityTarget.setVersion(SnmpConstants.version2c);
				yield communityTarget;
			}
			case V3 -> {
				UserTarget<Address> userTarget = new UserTarget<>();
				userTarget.setSecurityLevel(toSecurityLevel(configuration.getSecurityLevel()));
				userTarget.setSecurityName(new OctetString(configuration.getUsername()));
				userTarget.setVersion(SnmpConstants.version3);
				yield userTarget;
			}
			default -> throw new FeatureNotSupportedException("unsupported version: " + configuration.getVersion());
		};
		target.setAddress(createTargetAddress(configuration));
		target.setRetries(configuration.getRetries());
		target.setTimeout(configuration.getRequestTimeoutWithRetries());

		try (Snmp snmp = createSnmp(toTransportMapping(configuration))) {
			snmp.send(pdu, target, null, null);
		}
	}

	/**
	 * sysUpTime and snmpTrapOID are added first, as SNMPv2 traps require them as the first two
	 * bindings. JVM uptime in milliseconds becomes hundredths of a second, for example 12345 ms
	 * gives 1234 ticks. Event fields 10 to 21, the system values and product fields 50 to 52
	 * follow.
	 */
	private void addTrapBindings(PDU pdu, SnmpConfiguration configuration, Event event, String tenantIdentifier) {
		long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(uptime / 10)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, GENERIC_EVENT_OID));

		addTrapFields(pdu, EVENT_FIELDS_ROOT_OID,
			SnmpIntegrationConstants.EVENT_NAME, event.getName(),
			SnmpIntegrationConstants.EVENT_ID, event.getId(),
			SnmpIntegrationConstants.EVENT_ADDED, event.getAdded(),
			SnmpIntegrationConstants.EVENT_SEVERITY, event.getSeverity(),
			SnmpIntegrationConstants.EVENT_TYPE, event.getType(),
			SnmpIntegrationConstants.EVENT_TENANT, tenantIdentifier,
			SnmpIntegrationConstants.EVENT_JOB, event.getJobId(),
			SnmpIntegrationConstants.EVENT_JOB_EXECUTION, event.getJobExecutionId(),
			SnmpIntegrationConstants.EVENT_JOB_SCHEDULE, event.getJobScheduleName(),
			SnmpIntegrationConstants.EVENT_USER, event.getTriggeredByUserId(),
			SnmpIntegrationConstants.EVENT_TITLE, event.getTitle(),
			SnmpIntegrationConstants.EVENT_DESCRIPTION, event.getDescription());

		addSystemInfo(pdu, configuration);

		addTrapFields(pdu, EVENT_FIELDS_ROOT_OID,
			SnmpIntegrationConstants.PRODUCT_COMPANY, VersionService.getProductVersion().getCompany(),
			SnmpIntegrationConstants.PRODUCT_NAME, VersionService.getProductVersion().getProductName(),
			SnmpIntegrationConstants.PRODUCT_VERSION, VersionService.getProductVersion().getVersion());
	}

	/**
	 * values alternates an Integer child number and its value. An odd length throws
	 * ArrayIndexOutOfBoundsException, and a child number that is not an Integer throws
	 * ClassCastException in createChildOid.
	 */
	private void addTrapFields(PDU pdu, OID rootOid, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			addTrapField(pdu, createChildOid(rootOid, values[i]), values[i + 1]);
		}
	}

	/**
	 * The child number is appended to a copy of the parent's sub-identifiers; the parent OID
	 * itself is left unchanged.
	 */
	private static OID createChildOid(OID oid, Object childIdentifier) {
		return new OID(oid.getValue(), ((Integer) childIdentifier).intValue());
	}

	/**
	 * null becomes an SNMP Null binding, so the field is still present. A DateTime is sent as
	 * epoch milliseconds, for example 1500 ms after the epoch gives "1500". Any other value is
	 * sent as its String.valueOf text.
	 */
	private void addTrapField(PDU pdu, OID oid, @N Object value) {
		Variable variable = value == null
			? new Null()
			: new OctetString(value instanceof DateTime
				? String.valueOf(((DateTime) value).getMillis())
				: String.valueOf(value));

		pdu.add(new VariableBinding(oid, variable));
	}

	/**
	 * An empty sysName falls back to the local hostname, which may itself be the localized
	 * no-hostname text.
	 */
	private void addSystemInfo(PDU pdu, SnmpConfiguration configuration) {
		String sysName = StringUtils.isEmpty(configuration.getSysName())
			? configuration.getLocalHostname()
			: configuration.getSysName();

		pdu.add(new VariableBinding(SnmpConstants.sysName, displayString(sysName)));
		pdu.add(new VariableBinding(SnmpConstants.sysContact, displayString(configuration.getSysContact())));
		pdu.add(new VariableBinding(SnmpConstants.sysLocation, displayString(configuration.getSysLocation())));
		pdu.add(new VariableBinding(SnmpConstants.sysDescr, displayString(configuration.getSysDescription())));
	}

	/**
	 * Turns null into an empty OctetString, so every system binding is always sent.
	 */
	private static OctetString displayString(@N String value) {
		return new OctetString(value == null ? "" : value);
	}

	/**
	 * When load-time resolution failed, the host is resolved here for each send. An
	 * UnknownHostException leaves through sendTrap to the delivery.
	 */
	private Address createTargetAddress(SnmpConfiguration configuration) throws UnknownHostException {
		InetAddress hostAddress = configuration.getResolvedHost() == null
			? InetAddress.getByName(configuration.getHost())
			: configuration.getResolvedHost();
		int port = configuration.getPort();

		return switch (configuration.getTransport()) {
			case UDP -> new UdpAddress(hostAddress, port);
			case TCP -> new TcpAddress(hostAddress, port);
			case TLS -> new TlsAddress(hostAddress, port);
			default -> throw new FeatureNotSupportedException("unsupported transport: " + configuration.getTransport());
		};
	}

	/**
	 * Builds a new mapping on every call to match the per-trap Snmp session in sendTrap; the
	 * choice must match the address type made by createTargetAddress.
	 */
	private TransportMapping<?> toTransportMapping(SnmpConfiguration configuration) throws IOException {
		return switch (configuration.getTransport()) {
			case UDP -> new DefaultUdpTransportMapping();
			case TCP -> new SnmpBlockingTcpTransport();
			case TLS -> new TLSTM();
			default -> throw new FeatureNotSupportedException("unsupported transport: " + configuration.getTransport());
		};
	}

	/**
	 * Package-private rather than private, so code in the same package can override how the Snmp
	 * session is built.
	 */
	Snmp createSnmp(TransportMapping<?> mapping) {
		return new Snmp(mapping);
	}

	private boolean isSnmpConfigurationSetting(String name) {
		return SNMP_CONFIGURATION_SETTINGS.contains(name);
	}

	/**
	 * Maps the stored level to the snmp4j integer constant placed on the V3 UserTarget.
	 */
	private int toSecurityLevel(SnmpIntegrationConstants.SECURITY_LEVEL securityLevel) {
		return switch (securityLevel) {
			case NOAUTH_NOPRIV -> SecurityLevel.NOAUTH_NOPRIV;
			case AUTH_NOPRIV -> SecurityLevel.AUTH_NOPRIV;
			case AUTH_PRIV -> SecurityLevel.AUTH_PRIV;
			default -> throw new FeatureNotSupportedException("unsupported security level: " + securityLevel);
		};
	}

	/**
	 * NONE gives a null protocol OID, which reconfigureGlobalUserList passes directly to UsmUser.
	 */
	private OID toAuthenticationProtocol(SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL authenticationProtocol) {
		return switch (authenticationProtocol) {
			case NONE -> null;
			case MD5 -> AuthMD5.ID;
			case HMAC128SHA224 -> AuthHMAC128SHA224.ID;
			case HMAC192SHA256 -> AuthHMAC192SHA256.ID;
			case HMAC256SHA384 -> AuthHMAC256SHA384.ID;
			case HMAC384SHA512 -> AuthHMAC384SHA512.ID;
			default -> throw new FeatureNotSupportedException("unsupported authentication protocol: " + authenticationProtocol);
		};
	}

	/**
	 * NONE gives a null protocol OID, passed directly to UsmUser as for authentication.
	 */
	private OID toPrivacyProtocol(SnmpIntegrationConstants.PRIVACY_PROTOCOL privacyProtocol) {
		return switch (privacyProtocol) {
			case NONE -> null;
			case DES -> PrivDES.ID;
			case TRIPLEDES -> Priv3DES.ID;
			case AES128 -> PrivAES128.ID;
			case AES192 -> PrivAES192.ID;
			case AES265 -> PrivAES256.ID;
			default -> throw new FeatureNotSupportedException("unsupported privacy protocol: " + privacyProtocol);
		};
	}

	/**
	 * @return The MIB file containing the trap definitions of this service
	 */
	public URL getTrapsMibFile() {
		// Looks the MIB up through the thread's context class loader; getResource returns null
		// when it is not on the classpath.
		return Thread.currentThread().getContextClassLoader().getResource(SnmpIntegrationConstants.TRAPS_MIB_FILE);
	}

}
