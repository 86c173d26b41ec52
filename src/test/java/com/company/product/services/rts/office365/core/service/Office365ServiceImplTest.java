/*
 * Exercises Office365Service item recovery sessions against a backup stored as plain files, with a
 * RecordingOffice365Tenant bean that captures recovered and forwarded items. savepoint writes four
 * small files under the office365.backup.root path in a folder named by the savepoint uuid, then
 * persists the savepoint. open creates a session for a savepoint id. Calls such as search, forward
 * and getExtendedInfo return an operation id, which await polls until it stops running. The tests
 * cover listing with paging, search, downloads as a zip or a single file, recovery, forwarding,
 * operation removal and session close. They also cover refusal when the savepoint or its data is
 * missing, and mapping mailbox and OneDrive guids back to their discovery item.
 */
package com.company.product.services.rts.office365.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.rts.office365.core.host.RecordingOffice365Tenant;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.ui.api.filter.TypedDataFilter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class Office365ServiceImplTest {
	/**
	 * The counter starts at 9000 and only rises, so each savepoint and discovery entity built by
	 * this class gets a distinct id within one run.
	 */
	private static final AtomicLong IDS = new AtomicLong(9000);
	private final Office365Service service = TestContext.bean(Office365Service.class);
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	private final SessionFactory sessionFactory = TestContext.bean(SessionFactory.class);
	/**
	 * The tests read only the entries added after a saved list size, so entries left by other
	 * tests do not affect them.
	 */
	private final RecordingOffice365Tenant tenant = TestContext.bean(RecordingOffice365Tenant.class);

	/** A savepoint whose backup holds a mailbox with two mails and a OneDrive with two documents. */
	private Savepoint savepoint() throws Exception {
		Path root = Files.createTempDirectory("o365-backup");
		// Each call points the property at a new temporary root, so the current root always holds
		// the files of the savepoint created last; sessions are opened right after.
		System.setProperty("office365.backup.root", root.toString());
		Savepoint sp = new Savepoint();
		sp.setId(IDS.incrementAndGet());
		sp.setUuid(UUID.randomUUID().toString());
		Path data = root.resolve(sp.getUuid());
		// Each pair is a relative path and its content; "mailbox" and "onedrive" become the two
		// top-level folders.
		for (String[] item : new String[][] {{"mailbox/Inbox/Hello.eml", "hello"}, {"mailbox/Inbox/Invoice.eml", "invoice"},
				{"onedrive/Docs/Report.docx", "report"}, {"onedrive/Docs/notes.txt", "notes"}}) {
			Files.createDirectories(data.resolve(item[0]).getParent());
			Files.writeString(data.resolve(item[0]), item[1]);
		}
		gr.write(() -> sessionFactory.getCurrentSession().persist(sp));
		return sp;
	}

	private FlrCreateResultDto open(Long spId) throws Exception {
		// Every session requested here is a BACKUP session of the OFFICE365 type with id 1; only
		// the savepoint id changes.
		return service.createSession(new CreateRequestDto().setHvType(CommonConstants.HvType.OFFICE365).setType(ResourceConstants.TYPE.BACKUP)
				.setId(1L).setSpId(spId));
	}

	private void await(String session, String operationId) throws Exception {
		// The loop polls every 10 ms for at most 500 rounds, about 5 seconds, and returns quietly
		// at the limit; later assertions then fail if the operation is still running.
		for (int i = 0; i < 500 && service.getOperationStatus(session, operationId).getState() == ApiConstants.RECOVERY_OPERATION_STATE.RUNNING; i++) {
			Thread.sleep(10);
		}
	}

	private static List<String> names(FlrListDto<RecoverableItemDto> list) {
		return list.getItems().stream().map(RecoverableItemDto::getName).toList();
	}

	@Test
	void sessionListsSearchesDownloadsRecoversAndCloses() throws Exception {
		Savepoint sp = savepoint();
		FlrCreateResultDto created = open(sp.getId());
		String session = created.getSessionUuid();
		// Session creation must already be DONE when createSession returns.
		assertEquals(ApiConstants.RECOVERY_OPERATION_STATE.DONE, service.getState(session).getState());

		// An empty path lists the two top-level folders in order, each with a path that starts
		// with "/".
		FlrListDto<RecoverableItemDto> root = service.list(session, "", ApiConstants.RECOVERY_LIST_FILTER.NORMAL, ApiConstants.RECOVERY_LIST_MODE.CHILDREN, null, null);
		assertEquals(List.of("mailbox", "onedrive"), names(root));
		assertEquals("/mailbox", root.getItems().get(0).getPath());
		// With the FILES filter and paging arguments 1 and 5 the total is 2, yet only "notes.txt"
		// comes back; items listed inside a folder have a null path.
		FlrListDto<RecoverableItemDto> docs = service.list(session, "/onedrive/Docs", ApiConstants.RECOVERY_LIST_FILTER.FILES, ApiConstants.RECOVERY_LIST_MODE.CHILDREN, 1, 5);
		assertEquals(2, docs.getTotal());
		assertEquals(List.of("notes.txt"), names(docs));
		assertNull(docs.getItems().get(0).getPath());

		// search replaces a count of 0 with 100, as the next assertion checks. The upper-case text
		// "INVOICE" still finds only Invoice.eml.
		TypedDataFilter filter = new TypedDataFilter().setText("INVOICE").setCount(0);
		String search = service.search(new SearchRequest().setSessionUuid(session).setFilter(filter));
		assertEquals(100, filter.getCount());
		await(session, search);
		assertEquals(1, service.getOperationStatus(session, search).getFound());
		FlrListDto<RecoverableItemDto> found = service.getListResult(session, search);
		assertEquals(List.of("/mailbox/Inbox/Invoice.eml"), found.getItems().stream().map(RecoverableItemDto::getPath).toList());

		List<String> two = List.of("/mailbox/Inbox/Hello.eml", "/onedrive/Docs/Report.docx");
		// Two paths produce a zip whose entries carry bare file names, in request order, with
		// their contents.
		File zip = service.download(new DownloadRequest().setSessionUuid(session).setPaths(two).setFileName("items.zip").setClientTimeOffsetToUtc(0));
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				entries.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals(List.of("Hello.eml=hello", "Report.docx=report"), entries);
		// A single path returns the file itself rather than a zip; 3600000 ms is a one-hour client
		// offset.
		File one = service.download(new DownloadRequest().setSessionUuid(session).setPaths(List.of("/onedrive/Docs/notes.txt")).setFileName("notes.txt")
				.setClientTimeOffsetToUtc(3600000));
		assertEquals("notes", Files.readString(one.toPath()));

		int before = tenant.getRecovered().size();
		service.recover(new Office365RecoveryRequest().setSessionUuid(session).setPaths(two).setTargetAccount("anna@corp.example").setTargetFolder("Restored"));
		// subList from the saved size keeps only the recoveries made by this call, which must
		// follow request order and go to the requested account.
		List<RecordingOffice365Tenant.Recovered> recovered = tenant.getRecovered().subList(before, tenant.getRecovered().size());
		assertEquals(List.of("Hello.eml", "Report.docx"), recovered.stream().map(RecordingOffice365Tenant.Recovered::name).toList());
		assertEquals("anna@corp.example", recovered.get(0).account());

		// The listed session must carry the uuid of the savepoint it was opened on.
		SessionInfo info = service.listSessions().stream().filter(s -> s.getUuid().equals(session)).findFirst().orElseThrow();
		assertEquals(sp.getUuid(), info.getSpUuid());
		service.closeSession(session, false);
		assertTrue(service.listSessions().stream().noneMatch(s -> s.getUuid().equals(session)));
		// Once the session is closed its uuid is unknown, so listing throws.
		assertThrows(ItemRecoveryManagementException.class, () -> service.list(session, "/", null, null, null, null));
	}

	@Test
	void sessionOnMissingSavepointOrBackupIsRefused() throws Exception {
		int sessions = service.listSessions().size();
		// The id is 100000 ahead of the counter, so no savepoint created by this class has it.
		assertThrows(ItemRecoveryManagementException.class, () -> open(IDS.incrementAndGet() + 100000));
		Savepoint sp = savepoint();
		// With the root repointed to an empty folder, the saved savepoint has no backup files and
		// must also be refused; neither refusal may leave a session behind.
		System.setProperty("office365.backup.root", Files.createTempDirectory("empty").toString());
		assertThrows(ItemRecoveryManagementException.class, () -> open(sp.getId()));
		assertEquals(sessions, service.listSessions().size());
		// Asking for the OFFICE365_DISCOVERY_ITEM resource type is refused with a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> service.createSession(new CreateRequestDto().setHvType(CommonConstants.HvType.OFFICE365)
				.setType(ResourceConstants.TYPE.OFFICE365_DISCOVERY_ITEM).setId(1L).setSpId(sp.getId())));
	}

	@Test
	void removeDropsWorkButKeepsTheOpenOperation() throws Exception {
		FlrCreateResultDto created = open(savepoint().getId());
		String session = created.getSessionUuid();
		// Both documents under /onedrive contain "t", so found is 2 while count 1 limits the
		// result list to one item.
		String search = service.search(new SearchRequest().setSessionUuid(session).setPath("/onedrive").setFilter(new TypedDataFilter().setText("t").setCount(1)));
		await(session, search);
		assertEquals(1, service.getListResult(session, search).getItems().size());
		assertEquals(2, service.getOperationStatus(session, search).getFound());
		// Removing the search drops it, so its status becomes null; removing the operation that
		// created the session leaves its status in place.
		service.remove(session, search);
		assertNull(service.getOperationStatus(session, search));
		service.remove(session, created.getOperationId());
		assertNotNull(service.getOperationStatus(session, created.getOperationId()));
		String info = service.getExtendedInfo(session, "/mailbox/Inbox/Hello.eml");
		await(session, info);
		assertEquals("Hello.eml", service.getExtendedInfoResult(session, info).getInfo().getProperties().get("name"));
		// The creation operation is not an extended-info operation, so asking for its info result
		// throws.
		assertThrows(ItemRecoveryManagementException.class, () -> service.getExtendedInfoResult(session, created.getOperationId()));
		// After closing with true, even a status lookup on the session throws.
		service.closeSession(session, true);
		assertThrows(ItemRecoveryManagementException.class, () -> service.getOperationStatus(session, search));
	}

	@Test
	void forwardSendsItemsByNameOrPackedInOneZip() throws Exception {
		String session = open(savepoint().getId()).getSessionUuid();
		List<String> two = List.of("/mailbox/Inbox/Hello.eml", "/onedrive/Docs/notes.txt");
		int before = tenant.getForwarded().size();
		// Without pack, each item is attached under the name at the same position in the names
		// list; with pack, both items go into one attachment whose name ends in .zip.
		await(session, service.forward(new ForwardRequest().setSessionUuid(session).setTo(List.of("bob@corp.example")).setSubject("Mails")
				.setNames(List.of("a.eml", "b.txt")).setPaths(two)));
		await(session, service.forward(new ForwardRequest().setSessionUuid(session).setTo(List.of("bob@corp.example")).setSubject("Packed")
				.setNames(List.of("x")).setPaths(two).setPack(true).setClientTimeOffsetToUtc(7200000)));
		List<RecordingOffice365Tenant.Forwarded> sent = tenant.getForwarded().subList(before, tenant.getForwarded().size());
		assertEquals(2, sent.size());
		// a.eml must hold Hello.eml's content, and the keys must keep the given order.
		assertEquals("hello", new String(sent.get(0).attachments().get("a.eml"), StandardCharsets.UTF_8));
		assertEquals(List.of("a.eml", "b.txt"), List.copyOf(sent.get(0).attachments().keySet()));
		String zipName = sent.get(1).attachments().keySet().iterator().next();
		assertTrue(zipName.endsWith(".zip") && sent.get(1).attachments().size() == 1, zipName);
		// A forward with no paths is refused.
		assertThrows(RuntimeException.class, () -> service.forward(new ForwardRequest().setSessionUuid(session).setTo(List.of("bob@corp.example"))
				.setSubject("No paths").setNames(List.of("x"))));
		service.closeSession(session, false);
	}

	@Test
	void discoveryItemIsFoundByGuidPerAppType() throws Exception {
		Office365DiscoveryItem di = new Office365DiscoveryItem();
		di.setId(IDS.incrementAndGet());
		di.setName("anna");
		ExchangeMailbox mailbox = new ExchangeMailbox();
		mailbox.setId(IDS.incrementAndGet());
		// Guids are built from the generated ids, so entities from different calls never share a
		// guid.
		mailbox.setGuid("mb-" + mailbox.getId());
		mailbox.setOwnerType(Office365Constants.OWNER_TYPE.USER);
		mailbox.setDiscoveryItem(di);
		OneDrive drive = new OneDrive();
		drive.setId(IDS.incrementAndGet());
		drive.setGuid("od-" + drive.getId());
		drive.setDiscoveryItem(di);
		gr.write(() -> {
			sessionFactory.getCurrentSession().persist(di);
			sessionFactory.getCurrentSession().persist(mailbox);
			sessionFactory.getCurrentSession().persist(drive);
		});
		String vid = "OFFICE365_DISCOVERY_ITEM:" + di.getId();
		// The mailbox guid with EXCHANGE and the drive guid with ONE_DRIVE both lead to the same
		// discovery item vid.
		assertEquals(vid, service.getOffice365DiVidByGuid(null, mailbox.getGuid(), ApiConstants.RECOVERY_APP_TYPE.EXCHANGE));
		assertEquals(vid, service.getOffice365DiVidByGuid(null, drive.getGuid(), ApiConstants.RECOVERY_APP_TYPE.ONE_DRIVE));
		// A mismatched app type or an unknown guid gives an empty string, while FILE_SYSTEM
		// throws.
		assertEquals("", service.getOffice365DiVidByGuid(null, mailbox.getGuid(), ApiConstants.RECOVERY_APP_TYPE.O365_GROUP));
		assertEquals("", service.getOffice365DiVidByGuid(null, "nothing", ApiConstants.RECOVERY_APP_TYPE.O365_TEAMS));
		assertThrows(ItemRecoveryManagementException.class,
				() -> service.getOffice365DiVidByGuid(null, mailbox.getGuid(), ApiConstants.RECOVERY_APP_TYPE.FILE_SYSTEM));
	}
}
