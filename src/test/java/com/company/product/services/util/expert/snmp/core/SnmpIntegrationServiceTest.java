/*
 * Checks that events raised through the program's Alerter leave as SNMP traps. The settings live
 * in an in-memory H2 SETTINGS table, and two local snmp4j receivers, one on UDP and one on TCP,
 * feed a single queue. Settings are changed between sends through SettingsService, and each
 * assertTrap raises one event and waits for one trap, so the order of changes and sends decides
 * which receiver and protocol version are exercised. A separate test sends raw bytes through
 * SnmpBlockingTcpTransport to two listening sockets.
 */
package com.company.product.services.util.expert.snmp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.expert.snmp.core.event.SnmpTrapDeliveryFailureAlarm;
import com.company.product.services.util.logging.Alerter;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class SnmpIntegrationServiceTest {
	@EventObject(uuid = "00000000000000000000000000000001", id = "test001", isTransient = false,
			supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
	static class TestEvent extends AbstractEvent {
	}

	/**
	 * Both receivers feed this queue, so a trap proves delivery but not which transport carried
	 * it. The port settings decide that.
	 */
	private final BlockingQueue<PDU> received = new LinkedBlockingQueue<>();

	private Snmp receiver(TransportMapping<?> transport) throws Exception {
		// Each receiver understands both v2c and v3. The v3 user, auth protocol, privacy protocol
		// and both passwords must match the settings applied before the v3 sends.
		USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
		usm.addUser(new OctetString("trapuser"), new UsmUser(new OctetString("trapuser"), AuthHMAC192SHA256.ID,
				new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		Snmp snmp = new Snmp(dispatcher, transport);
		snmp.addCommandResponder(new CommandResponder() {
			@Override
			public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
				received.add(event.getPDU());
			}
		});
		snmp.listen();
		return snmp;
	}

	/**
	 * Binds port 0 to get a number the system reports as free, then releases it. Later, such a
	 * port serves as a TCP target with no listener.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void assertTrap(Alerter alerter) throws Exception {
		alerter.eventInfo(EventConstants.SOURCE.JOB, new TestEvent());
		// Waits up to ten seconds for the trap, then compares the trap OID and the varbind
		// carrying the event id test001 with fixed values.
		PDU pdu = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(pdu);
		assertEquals(new OID("1.3.6.1.4.1.67409.1.1.1.2.0.1"), pdu.getVariable(SnmpConstants.snmpTrapOID));
		assertEquals("test001", pdu.getVariable(new OID("1.3.6.1.4.1.67409.1.1.1.3.10")).toString());
	}

	@Test
	void trapsArriveOverUdpAndTcpWithV2cAndV3AndFailureRaisesAlarm() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
		// NON_KEYWORDS=VALUE lets VALUE serve as a column name.
		dataSource.setURL("jdbc:h2:mem:snmptest;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("create table SETTINGS (NAME varchar(255) primary key, VALUE varchar(4000))");
		int udpPort = freePort(), tcpPort = freePort();
		Snmp udp = receiver(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + udpPort)));
		Snmp tcp = receiver(new DefaultTcpTransportMapping(new TcpAddress("127.0.0.1/" + tcpPort)));
		// No transport or version is set yet, and the port is the UDP receiver's, so the first
		// trap can only arrive over UDP.
		String[][] settings = {{"system.events.use.snmp.integration", "true"}, {"system.events.snmp.host", "127.0.0.1"},
				{"system.events.snmp.port", String.valueOf(udpPort)}, {"system.events.snmp.community.string", "public"}};
		for (String[] setting : settings) {
			jdbc.update("insert into SETTINGS (NAME, VALUE) values (?, ?)", setting[0], setting[1]);
		}

		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean("dataSource", JdbcDataSource.class, () -> dataSource);
			context.scan("com.company.product.services.util.logging");
			context.register(SettingsService.class, SnmpTrapDelivery.class, SnmpIntegrationService.class);
			context.refresh();
			Alerter alerter = context.getBean("AlerterMain", Alerter.class);
			SettingsService settingsService = context.getBean(SettingsService.class);
			assertNotNull(context.getBean(SnmpIntegrationService.class).getTrapsMibFile());

			assertTrap(alerter);

			// Transport and port change together before the next send, and the trap still arrives,
			// so settings take effect without a new context.
			settingsService.setValue("system.events.snmp.transport", "TCP");
			settingsService.setValue("system.events.snmp.port", String.valueOf(tcpPort));
			assertTrap(alerter);

			settingsService.setValue("system.events.snmp.username", "trapuser");
			settingsService.setValue("system.events.snmp.password", "authpass1");
			settingsService.setValue("system.events.snmp.encryption.password", "privpass1");
			settingsService.setValue("system.events.snmp.security.level", "AUTH_PRIV");
			settingsService.setValue("system.events.snmp.authentication.protocol", "HMAC192SHA256");
			settingsService.setValue("system.events.snmp.privacy.protocol", "AES128");
			// The version is switched last, after all v3 credentials are in place.
			settingsService.setValue("system.events.snmp.version", "V3");
			assertTrap(alerter);
			// The queue holds nothing beyond the traps already polled.
			assertTrue(received.isEmpty());
			settingsService.setValue("system.events.snmp.transport", "UDP");
			settingsService.setValue("system.events.snmp.port", String.valueOf(udpPort));
			assertTrap(alerter);

			settingsService.setValue("system.events.snmp.transport", "TCP");
			// A fresh free port has no listener, so TCP delivery fails. Three events are sent and
			// the alarm is awaited for up to ten seconds in 100 ms steps, which does not show how
			// many failures raise it.
			settingsService.setValue("system.events.snmp.port", String.valueOf(freePort()));
			for (int i = 0; i < 3; i++) {
				alerter.eventInfo(EventConstants.SOURCE.JOB, new TestEvent());
			}
			long deadline = System.currentTimeMillis() + 10000;
			while (!alerter.existNotDismissed(SnmpTrapDeliveryFailureAlarm.class) && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertTrue(alerter.existNotDismissed(SnmpTrapDeliveryFailureAlarm.class));
		} finally {
			// The context closes first, at the end of the try-with-resources block, and the
			// receivers close after it.
			udp.close();
			tcp.close();
		}
	}

	@Test
	void aTcpTransportSendsEachMessageToItsOwnTarget() throws Exception {
		// Only the second socket is accepted and read. Reading exactly "two" there shows that the
		// second message went to its own address rather than over the first connection.
		SnmpBlockingTcpTransport transport = new SnmpBlockingTcpTransport();
		try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
			transport.sendMessage(new TcpAddress("127.0.0.1/" + first.getLocalPort()), "one".getBytes(), null, 2000, 0);
			transport.sendMessage(new TcpAddress("127.0.0.1/" + second.getLocalPort()), "two".getBytes(), null, 2000, 0);
			// Without a timeout, accept would block forever if no connection came. Here it fails
			// after five seconds.
			second.setSoTimeout(5000);
			try (Socket socket = second.accept()) {
				assertEquals("two", new String(socket.getInputStream().readNBytes(3)));
			}
		} finally {
			transport.close();
		}
	}
}
