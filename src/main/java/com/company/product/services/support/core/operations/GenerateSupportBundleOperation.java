/*
 * Builds a support bundle zip for one SupportBundle record and records how the attempt ended. run
 * takes an exclusive lock, registers an Operation, sets the bundle to RUNNING and calls
 * generateContent. generateContent opens a zip in the "support-data" storage folder and has each
 * add* helper write its own entries into one shared ZipOutputStream, in a fixed order: metadata,
 * subsystem data, system info with a thread dump, API client info, logs, repository metadata,
 * databases, remote tenant bundles and the attachment. Helpers check the shared Operation between
 * steps, so a stop request ends the build early; run then cancels the bundle instead of publishing
 * the created event. Per-tenant data is collected inside RunAsClosure instances keyed by each
 * tenant identifier.
 */
package com.company.product.services.support.core.operations;

import com.company.product.api.services.support.SupportManagement;
import com.company.product.api.services.support.dto.CreateSupportBundleCommand;
import com.company.product.api.support.supportBundle.LicensingInfoMetadata;
import com.company.product.api.support.supportBundle.SupportBundleConstants;
import com.company.product.api.support.supportBundle.SupportBundleMetadata;
import com.company.product.api.support.supportBundle.SupportBundleProductVersion;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventMaintenanceService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.realtime.RealtimeReplicationLogsService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.event.SupportBundleCreateFailedEvent;
import com.company.product.services.support.core.event.SupportBundleCreatedEvent;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskExecutorSupportData;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.ConversionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ModifiedDateFileFilter;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.thread.ThreadUtils;
import com.company.product.utils.zip.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.NetworkInterface;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates the support bundle archive: acquires a lock, gathers the selected diagnostics (logs,
 * databases, licensing/event/task data, system and thread dumps, metadata) into a zip, marks the
 * bundle ready and publishes the new support bundle created event (or a failure event on error),
 * then cleans up temporary files and the operation registration.
 */
@Component
public class GenerateSupportBundleOperation extends AbstractSupportBundleOperation {


    /**
     * Supplies the "support-data" folder that receives the finished zip.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Used only to remove the second-to-last bundle after a NONE or AUTO target bundle is written.
     */
    @Autowired
    private ManageSupportBundleOperation manageSupportBundleOperation;

    @Autowired
    private EventMaintenanceService eventMaintenanceService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    /**
     * Gives the per-tenant database configuration that decides between copying an embedded file
     * and running an external export.
     */
    @Autowired
    private DatabaseManagementService databaseManagementService;

    /**
     * Exports a non-embedded tenant database into a temporary folder, which is then zipped.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private RealtimeReplicationLogsService realtimeReplicationLogsService;

    /**
     * Lists the remote tenants whose own bundles are pulled into this one.
     */
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    /**
     * Fetches a zip built by a remote tenant through the "createBundle" call of SupportManagement.
     */
    @Autowired
    private MspPreLoadService mspPreLoadService;

    /**
     * One pretty-printing serializer shared by every JSON entry. Gson instances are thread-safe,
     * so concurrent runs can share this field.
     */
    private final Gson gson = SerializationUtils
            .createGsonSerializer()
            .setPrettyPrinting()
            .create();

    /**
     * Current version of bundle file format. Increase this number every time on any change to the content of the bundle.
     */
    private static final int BUNDLE_FORMAT_VERSION = 7;
    /**
     * Divisor that turns the process CPU time in nanoseconds into milliseconds, e.g. 2,500,000,000
     * ns / 1,000,000 = 2,500 ms.
     */
    private static final long TO_MILLIS = 1000000;
    /** Hard timeout for diagnostic native commands run while collecting a support bundle (ms). */
    private static final long NATIVE_COMMAND_TIMEOUT_MS = 10_000L;
    /**
     * System properties whose key equals this string exactly are dropped before redaction, so the
     * value never reaches the bundle even as a placeholder. Matching is exact, not by substring.
     */
    private static final List<String> BUNDLE_JAVA_PROPERTIES_EXCLUDE_FILTER = Collections.singletonList("database.encryption.key");

    /**
     * Used in both redaction patterns through replaceAll("$1=" + REDACTED). The placeholder holds
     * no '$' or backslash, so it is inserted literally, and only the key captured in group 1 is
     * kept.
     */
    private static final String REDACTED = "<redacted>";
    /** Key substrings that mark a Java system property / environment variable as sensitive. */
    private static final List<String> SENSITIVE_KEY_TOKENS = Arrays.asList(
            "password", "passwd", "passphrase", "pwd", "secret", "token", "credential", "apikey", "accesskey", "privatekey", "sessionkey", "authorization");
    /** Linux mount options carrying credentials: cred=, credentials=, username=, user=, password=, password2=, domain=, secretkey=, secret=. */
    private static final Pattern MOUNT_SECRET_PATTERN = Pattern.compile("(?i)\\b(username|user|domain|password2|password|passwd|pass|credentials|cred|secretkey|secret)=([^,\\s]*)");
    /** key=value pairs whose VALUE is a secret, e.g. login-shell/Java command-line args: SVC_PASSWORD="…", export SVC_TOKEN=…, -Dsecret=…, JAVA_OPTS=-Dpassword=… */
    private static final Pattern VALUE_SECRET_PATTERN = Pattern.compile("(?i)(password2|password|passwd|passphrase|pass|pwd|secret|token|credential|api[-_.]?key|access[-_.]?key|private[-_.]?key|session[-_.]?key|authorization)=(\"[^\"]*\"|[^\\s]*)");

    /**
     * Entry point for one bundle request. On success the bundle gets a target file name and size
     * and a created event is sent. On a stop request it is cancelled. On any other failure it is
     * marked FAILED with a generic error and a failure event, and the cause is rethrown as
     * SupportServiceException. The lock, the registered operation and the request's attachment
     * file are released in finally on every path, including the early returns.
     */
    public void run (GenerateSupportBundleRequest request) throws SupportServiceException {
        // Start as null so that finally can release only what was actually obtained before a
        // failure.
        LockResult lock = null;
        Operation operation = null;
        SupportBundle sb = null;
        try {
            sb = request.getSupportBundle();
            // The lock is taken before anything is read or changed, so two requests for the same
            // bundle cannot build it at once.
            lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.create")), LockingConstants.LOCK_REASON.CREATE);
            sb = gr.reattach(sb);
            // The operation carries the stop flag and progress listener that every collection step
            // below consults.
            operation = registerOperation(sb);
            // A non-null file name means an earlier run already produced the zip. Returning here
            // still runs finally, so the lock and operation are released and the attachment is
            // deleted.
            if (sb.getFilename() != null) {
                return; //already generated
            }
            supportBundleService.updateState(sb, SupportBundle.STATE.RUNNING);
            if (request.isFromUI()) {
                // Only requests from the UI are delayed, by 1500 ms, before collection starts.
                Utils.sleepPeacefully(1500/*ui needs time to display progress*/);
            }
            // generateContent returns null only when the operation was stopped. Every other
            // failure arrives as an exception.
            File sbFile = generateContent(
                    sb,
                    storageFolderService.getFolder("support-data"),
                    request.getAttachment(),
                    request.getAttachmentName(),
                    operation,
                    request.getStartDate(),
                    request.getEndDate(),
                    request.getTimezoneId()
            );
            // A null file skips recording the target, and the stopped check below then cancels the
            // bundle.
            if (sbFile != null) {
                supportBundleService.updateTargetFile(sb, sbFile.getName(), sbFile.length());
                //keep only few latest support bundles if target is "no save"
                if (SupportBundle.TARGET.NONE.equals(sb.getTarget()) || SupportBundle.TARGET.AUTO.equals(sb.getTarget())) {
                    // For NONE and AUTO targets only the newest bundle is kept by removing the
                    // second-to-last one. A failed removal is only logged, so the new bundle still
                    // counts as created.
                    SupportBundle secondToLastSb = supportBundleService.getSecondToLastSupportBundle();
                    if (secondToLastSb != null) {
                        try {
                            manageSupportBundleOperation.remove(new RemoveSupportBundleRequest(secondToLastSb));
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }
            // Checked after the file is recorded, so a stop that comes after a successful build
            // still cancels the bundle instead of announcing it.
            if (operation.isStopped()) {
                cancelSupportBundle(sb);
            } else {
                sb = gr.reattach(sb);
                alerter.eventInfo(
                        EventConstants.SOURCE.SUPPORT,
                        new SupportBundleCreatedEvent(sb.getName(), sb.getSize())
                );
            }
        } catch (Throwable t) {
            // A LockServiceException while lock is still null means lockExclusively itself failed.
            // If the request asked to skip on lock failure, the method returns quietly with no
            // FAILED state and no event, and finally still runs with the null lock and operation.
            if (lock == null && t instanceof LockServiceException
                    && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // If recording the failure state itself fails, that is only logged, so the failure
                // event and the rethrow still happen.
                supportBundleService.updateState(sb, SupportBundle.STATE.FAILED);
                supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC, Utils.getDescription(t));
            } catch (SupportBundleServiceException e) {
                alerter.error(e);
            }
            alerter.eventError(
                    EventConstants.SOURCE.SUPPORT,
                    new SupportBundleCreateFailedEvent(t)
            );
            throw new SupportServiceException(t);
        } finally {
            // Release order is lock, operation, then the attachment. The attachment is deleted
            // even after success, so the caller must not expect the file to survive this call.
            lockService.unlock(lock);
            operationService.unregister(operation);
            FileUtils.deleteQuietly(request.getAttachment());
        }
    }

    /**
     * Writes the whole zip into targetDir and returns it. Returns null when the operation was
     * stopped, and otherwise wraps any failure in SupportServiceException. In both of those cases
     * the partial file is deleted first. The nullable attachment is copied in last, under the
     * given name.
     */
    private File generateContent(
            SupportBundle sb,
            File targetDir,
            @N File attachment,
            @N String attachmentName,
            Operation operation,
            final DateTime startDate,
            final DateTime endDate,
            final String timezoneId
    ) throws SupportServiceException {
        File resultFile = null;
        try {
            // Rejects a null, missing or read-only folder before any file is created, so no
            // partial zip can be left behind.
            if (targetDir == null || !targetDir.exists() || !targetDir.canWrite()) {
                throw new SupportServiceException(Lang.get("services.support.bundle.wrong.dir", targetDir));
            }
            // Requires at least ConversionUtils.toBytes(50) usable bytes. The same 50 is passed to
            // the message shown to the user.
            if (targetDir.getUsableSpace() < ConversionUtils.toBytes(50L)) {
                throw new SupportServiceException(Lang.get("services.support.bundle.free.space", 50L));
            }

            alerter.l7info(Options.prefixedBy(sb),
                    "services.support.bundle.creating",
                    sb.getLogCollectionTarget(),
                    sb.getDatabaseCollectionTarget(),
                    sb.getSubsystemCollectionTarget(),
                    sb.getSystemInfoCollectionTarget(),
                    sb.getRepositoryMetadataCollectionTarget(),
                    startDate,
                    endDate,
                    timezoneId
            );
            // The file name comes from a localized template filled with the current time in an
            // English timestamp format, and renderFilename then builds a file-system name from it
            // with "-" as its second argument.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            String fileName = Lang.get("services.support.bundle.default.fname", RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat4En()));
            String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");
            resultFile = new File(targetDir, fullFileName);
            // CREATE plus TRUNCATE_EXISTING means a bundle with the same timestamp name is
            // overwritten, not appended to. try-with-resources closes the zip stream first and the
            // channel after it.
            try (
                    FileChannel fileChannel = FileChannel.open(resultFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Channels.newOutputStream(fileChannel)))
            ) {
                zos.setComment(Lang.get("services.support.bundle.zip.description", VersionService.getProductVersion().getProductName()));

                // Metadata is always the first entry, whatever the selected targets are.
                addMetadataToBundle(sb, zos);

                if (sb.getSubsystemCollectionTarget() != SupportBundle.SUBSYSTEM_COLLECTION_TARGET.NONE) {
                    addSubsystemSupportDataToBundle(sb, zos, sb.getSubsystemCollectionTarget());
                }

                // System info and the thread dump need a selected system info target and also a
                // current user who is the master tenant. Otherwise both are left out without any
                // error.
                if (sb.getSystemInfoCollectionTarget() != SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.NONE && AuthenticationInfoService.isCurrentUserMasterTenant()) {
                    addSystemInfoToBundle(sb, zos);
                    addThreadDumpToBundle(zos);
                }

                // Written on every run, even when the bundle has no API client info.
                addApiClientInfoToBundle(sb.getApiClientInfo(), zos);

                if (sb.getLogCollectionTarget() != SupportBundle.LOG_COLLECTION_TARGET.NONE) {
                    addLogsToBundle(zos, sb.getLogCollectionTarget(), operation, startDate, endDate, timezoneId);
                }

                if (sb.getRepositoryMetadataCollectionTarget() != SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.NONE) {
                    addRepositoryMetadataToBundle(zos, sb.getRepositoryMetadataCollectionTarget(), operation);
                }

                if (sb.getDatabaseCollectionTarget() != SupportBundle.DATABASE_COLLECTION_TARGET.NONE) {
                    addDatabasesToBundle(zos, sb.getDatabaseCollectionTarget(), operation);
                }

                // Remote tenant bundles are fetched when either logs or databases target all
                // tenants. Which parts each remote tenant includes is decided inside
                // addRemoteTenantLogsToBundle.
                if (sb.getLogCollectionTarget() == SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS || sb.getDatabaseCollectionTarget() == SupportBundle.DATABASE_COLLECTION_TARGET.ALL_TENANTS) {
                    addRemoteTenantLogsToBundle(zos, operation, startDate, endDate, timezoneId, sb);
                }

                // A missing or deleted attachment is skipped without an error.
                if (attachment != null && attachment.exists()) {
                    ZipUtils.addFileToZip(zos, attachment, SupportBundleConstants.FOLDER_ATTACHMENTS, attachmentName, operation, true);
                }

                // finish writes the zip central directory. The try-with-resources close then
                // releases the streams and the channel.
                zos.finish();
            }
            return resultFile;
        } catch (Throwable t) {
            // resultFile is set only after the free-space checks, so a failure in those checks has
            // no file to delete.
            if (resultFile != null) {
                FileUtils.deleteQuietly(resultFile);
            }
            // Stop requests surface here as the IOException from assertNotStopped or as failures
            // in interrupted helpers. The operation's flag, not the exception type, decides
            // between returning null and rethrowing.
            if (operation.isStopped()) {
                return null;
            } else {
                throw new SupportServiceException(t);
            }
        }

    }

    /**
     * Asks each connected remote tenant to build a file bundle and stores every returned zip under
     * FOLDER_REMOTE_TENANT/<tenant uuid>/. Runs only on the master tenant in multitenancy mode.
     * Tenants that return nothing or fail are collected and saved on the bundle, and never abort
     * the local build.
     */
    private void addRemoteTenantLogsToBundle(ZipOutputStream zos, Operation operation, DateTime startDate, DateTime endDate, String timezoneId, SupportBundle sb) throws IOException {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        // A null or empty collection means there are no remote tenants to ask, so the disconnected
        // set is not written at all.
        Collection<String> connectedTenantUuids = remoteTenantConnectionInfoService.getConnectedTenantUuids();
        if (connectedTenantUuids == null || connectedTenantUuids.isEmpty()) {
            return;
        }
        // The remote flags mirror the local targets: each part is requested only when the local
        // target for it is ALL_TENANTS.
        boolean isIncludeRepositoryMetadata = sb.getRepositoryMetadataCollectionTarget() == SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.ALL_TENANTS;
        boolean isIncludeMainDatabase = sb.getDatabaseCollectionTarget() == SupportBundle.DATABASE_COLLECTION_TARGET.ALL_TENANTS;
        boolean isIncludeAllTenantLogs = sb.getLogCollectionTarget() == SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS;
        SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption = sb.getCollectSupportOption();
        // LinkedHashSet keeps tenants in the order they were asked and stores each uuid once.
        Set<String> disconnectedRemoteTenantUuids = new LinkedHashSet<>();
        for (String remoteTid : connectedTenantUuids) {
            File remoteLogsZip = null;
            try {
                CreateSupportBundleCommand command = new CreateSupportBundleCommand();
                command.setTarget(CreateSupportBundleCommand.TARGET.FILE);
                command.setCollectSupportOption(DtoHelperService.convertTo(CreateSupportBundleCommand.COLLECT_SUPPORT_OPTION.class, collectSupportOption));
                command.setStartDate(startDate);
                command.setEndDate(endDate);
                command.setTimezone(timezoneId);
                command.setDescription(Lang.get("services.support.bundle.remote.tenant.description", remoteTid));
                command.setIncludeAllTenantLogs(isIncludeAllTenantLogs);
                // Remote tenants are never asked for databases of all their tenants, only for
                // their main database when requested.
                command.setIncludeAllTenantDatabases(false);
                command.setIncludeRepositoryMetadata(isIncludeRepositoryMetadata);
                command.setIncludeMainDatabase(isIncludeMainDatabase);
                command.setRemoteCollect(true);
                remoteLogsZip = mspPreLoadService.getDataFrom(SupportManagement.class.getSimpleName(), "createBundle", remoteTid, null, command, null);
                // A null, missing or zero-length zip counts the tenant as disconnected and logs a
                // warning. Nothing is written to the zip for it.
                if (remoteLogsZip != null && remoteLogsZip.exists() && remoteLogsZip.length() > 0L) {
                    String pathInZip = SupportBundleConstants.FOLDER_REMOTE_TENANT + "/" + remoteTid + "/";
                    // The entry name is built from the current time at the moment the file is
                    // added, not from this bundle's own name.
                    String fileRemoteName = supportService.generateSupportBundleFileName(DatetimeUtils.getCurrentDatetime());
                    ZipUtils.addFileToZip(zos, remoteLogsZip, pathInZip, fileRemoteName, operation, true);
                } else {
                    disconnectedRemoteTenantUuids.add(remoteTid);
                    alerter.l7warn("services.support.bundle.no.logs", remoteTid);
                }
            } catch (Throwable t) {
                // Any failure, including one while copying into the zip, marks the tenant as
                // disconnected and moves on to the next tenant.
                disconnectedRemoteTenantUuids.add(remoteTid);
                alerter.error(t);
            } finally {
                // The downloaded zip is deleted whether or not it was added to the bundle.
                if (remoteLogsZip != null) {
                    FileUtils.deleteQuietly(remoteLogsZip);
                }
            }
        }
        try {
            // The set is stored even when empty, so it reflects the latest run. A failure to store
            // it is only logged.
            supportBundleService.setDisconnectedRemoteTenantUuids(sb, disconnectedRemoteTenantUuids);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Writes the licensing, event and task executor sections, in that order. An IOException from
     * any one of them aborts the rest.
     */
    private void addSubsystemSupportDataToBundle(SupportBundle sb, ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        addLicensingSupportData(zos, target);
        addEventSupportData(zos, target);
        addTaskExecutorSupportData(zos, target);
    }

    private void addEventSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        // CURRENT_TENANT writes directly for the current tenant. ALL_TENANTS wraps each tenant's
        // write in a RunAsClosure run for that tenant identifier. Any other target value is
        // rejected.
        switch (target) {
            case CURRENT_TENANT:
                addEventSupportData(zos, multitenancyInfoService.getTenantInfo().getIdentifier());
                break;
            case ALL_TENANTS:
                // Tenants come from the enabled local tenants plus the master tenant, so each of
                // them gets its own events file.
                Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo ti : tenants.values()) {
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            addEventSupportData(zos, ti.getIdentifier());
                            return null;
                        }
                    }.runAsSystemNoException(ti.getIdentifier());
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }
    }

    /**
     * Writes one entry per tenant, FOLDER_STATE/FOLDER_EVENTS/<name>, where the name is
     * FILE_EVENT_INFO formatted by MessageFormat with the tenant identifier as argument {0}.
     */
    private void addEventSupportData(ZipOutputStream zos, String tid) throws IOException {
        String fileName = MessageFormat.format(SupportBundleConstants.FILE_EVENT_INFO, tid);
        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FOLDER_EVENTS + "/" + fileName));
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
        try {
            EventSupportData supportData = eventMaintenanceService.collectSupportData();
            JsonWriter writer = SerializationUtils.createJsonWriter(zos);
            // The JSON goes through a JsonWriter over the zip stream itself and is flushed so its
            // bytes land inside the current entry.
            gson.toJson(supportData, EventSupportData.class, writer);
            writer.flush();
        } catch (EventServiceException e) {
            throw new IOException(e);
        } finally {
            osw.flush();
            try {
                // The entry is closed even after a failure. A closing error is only logged, so it
                // cannot hide the original exception.
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Writes the task executor data as one JSON entry, FOLDER_STATE/FILE_TASK_EXECUTOR_INFO, and
     * wraps any collection failure in IOException. The target argument does not change the output.
     */
    private void addTaskExecutorSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_TASK_EXECUTOR_INFO));
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
        try {
            TaskExecutorSupportData supportData = taskExecutorService.collectSupportData();
            JsonWriter writer = SerializationUtils.createJsonWriter(zos);
            gson.toJson(supportData, TaskExecutorSupportData.class, writer);
            writer.flush();
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            osw.flush();
            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Writes one text entry at LicensingInfoMetadata.TARGET_FILE: a tenant note, then a
     * separator-framed header and JSON block for each tenant.
     */
    private void addLicensingSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        zos.putNextEntry(new ZipEntry(LicensingInfoMetadata.TARGET_FILE));
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
        try {
            String sep = Lang.get("services.support.bundle.section0");
            osw.println(Lang.get("services.support.bundle.tenant.note"));
            switch (target) {
                case CURRENT_TENANT:
                    // After a CURRENT_TENANT block a closing separator is printed. The ALL_TENANTS
                    // branch prints none after its last tenant.
                    writeLicenseSupportDataForTenant(zos, osw, sep, multitenancyInfoService.getTenantInfo());
                    osw.println();
                    osw.println(sep);
                    break;
                case ALL_TENANTS:
                    Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                    for (TenantInfo ti : tenants.values()) {
                        writeLicenseSupportDataForTenant(zos, osw, sep, ti);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported target: " + target);
            }
        } finally {
            osw.flush();
            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Fetches the license support data inside a RunAsClosure for the tenant before writing
     * anything. The tenant header, framed by separators and CRLF pairs, is printed first and the
     * JSON follows it on the zip stream.
     */
    private void writeLicenseSupportDataForTenant(ZipOutputStream zos, PrintStream osw, String sep, TenantInfo ti) throws IOException {
        SupportData supportData = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) licensingService.getSupportData();
            }
        }.runAsSystemNoException(ti.getIdentifier());
        // Headers use explicit "\r\n" pairs, unlike the platform line endings that println adds.
        osw.println("\r\n\r\n" + sep + "\r\n" + Lang.get("services.support.bundle.tenant", ti.getName(), ti.getIdentifier()) + "\r\n" + sep + "\r\n");
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        gson.toJson(supportData, SupportData.class, writer);
        writer.flush();
    }

    /**
     * Builds the bundle metadata and writes it as pretty JSON into the root entry "metadata.txt".
     * Exceptions are not caught here, so a failure aborts the whole bundle.
     */
    private void addMetadataToBundle(SupportBundle sb, ZipOutputStream zos) throws IOException {
        String deploymentUuid = configurationInfoService.getProductInstallationUuid();
        EmailSettings settings = emailService.getConfiguration();
        SupportBundleMetadata metadata = new SupportBundleMetadata()
                .setUuid(sb.getUuid())
                .setName(sb.getName())
                .setBackEmail(sb.getBackEmail())
                // expose a from-email only for a valid configuration; otherwise keep it empty
                .setGlobalFromEmail(settings.isValid() ? settings.getFrom() : "")
                .setDescription(sb.getDescription())
                .setVersion(BUNDLE_FORMAT_VERSION)
                .setProductVersion(toSupportBundleVersion(BrandingResolver.getApplicationProductVersion()))
                .setMultitenancyEnabled(VersionService.isMultitenantMode())
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setLicenseSerial(licensingService.getLicenseSerial())
                .setAutomatic(SupportBundle.TARGET.CALL_HOME_SCHEDULED.equals(sb.getTarget()) || SupportBundle.TARGET.USER_SCHEDULED.equals(sb.getTarget()))
                .setDeploymentUuid(deploymentUuid)
                .setMaintenanceIsValid(!licensingService.isMaintenanceHasEnded());

        // The entry is named .txt but holds JSON. Closing is not in a finally block, so a write
        // failure leaves the entry open and propagates.
        zos.putNextEntry(new ZipEntry("metadata.txt"));

        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        gson.toJson(metadata, SupportBundleMetadata.class, writer);
        writer.flush();
        zos.closeEntry();
    }

    /**
     * Writes the plain-text system report in separator-framed sections: environment, Java
     * properties, disk roots and the "userdata" store, host and network interfaces, JVM memory, OS
     * metrics and native command output. Only the "userdata" store and the extended OS metrics are
     * guarded, and their failures are just logged.
     */
    private void addSystemInfoToBundle(SupportBundle sb, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_SYSTEM_INFO));
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
        try {
            String sep = Lang.get("services.support.bundle.section0");
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section1"));
            osw.println(sep);
            // Environment variables pass through redactSensitiveValues, which masks whole values
            // of sensitive keys and secret pairs inside other values.
            osw.println(new SerializationUtils.PrettyPrintingMap(redactSensitiveValues(System.getenv())));
            osw.println();
            // The exact-key exclusion runs first, and redaction then runs on what is left.
            // Collectors.toMap builds a HashMap, so the printed order is not the property order.
            Map<Object, Object> filteredSystemPropertiesMap = System.getProperties().entrySet().stream()
                    .filter(p -> !BUNDLE_JAVA_PROPERTIES_EXCLUDE_FILTER.contains(String.valueOf(p.getKey())))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section2"));
            osw.println(sep);
            osw.println(new SerializationUtils.PrettyPrintingMap(redactSensitiveValues(filteredSystemPropertiesMap)));
            osw.println();
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section3"));
            osw.println(sep);
            // Sizes use integer division by one MiB, e.g. 1,610,612,736 bytes / 1,048,576 = 1536
            // MB. Any remainder is dropped.
            File[] roots = File.listRoots();
            for (File root : roots) {
                osw.println("[" + root.getAbsolutePath() + "]: total " + root.getTotalSpace() / FileUtils.ONE_MB + " MB, usable " + root.getUsableSpace() / FileUtils.ONE_MB + " MB");
            }
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section3.note"));
            try {
                // The path is relative, so "userdata" is resolved against the process working
                // directory. A missing folder prints nothing.
                File productFolder = new File("userdata");
                if (productFolder.exists()) {
                    FileStore store = Files.getFileStore(productFolder.toPath());
                    osw.println("[" + productFolder.getAbsolutePath() + "]: total " + store.getTotalSpace() / FileUtils.ONE_MB + " MB, usable " + store.getUsableSpace() / FileUtils.ONE_MB + " MB");
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            osw.println();
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section4"));
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.hostname", NetUtils.getHostname()));
            // Every interface, including loopback and down ones, is decorated and joined with
            // CRLF.
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            List<SerializationUtils.NetworkInterfaceDecorator> nics = new ArrayList<>();
            while (netInterfaces.hasMoreElements()) {
                nics.add(SerializationUtils.NetworkInterfaceDecorator.decorate(netInterfaces.nextElement()));
            }
            osw.println(StringUtils.join(nics.toArray(), "\r\n"));
            osw.println();
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section5"));
            osw.println(sep);
            MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            osw.println("JVM uptime: " + RenderingUtils.prettyMilliseconds(runtimeMxBean.getUptime()));
            osw.println("MemoryMXBean: Heap: " + mem.getHeapMemoryUsage().toString());
            osw.println("MemoryMXBean: Non-heap: " + mem.getNonHeapMemoryUsage().toString());
            Runtime runtime = Runtime.getRuntime();
            osw.println("Runtime: total memory: " + RenderingUtils.prettyBytes(runtime.totalMemory()) +
                    ", free memory: " + RenderingUtils.prettyBytes(runtime.freeMemory()) +
                    ", max memory: " + RenderingUtils.prettyBytes(runtime.maxMemory()));
            osw.println();
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section6"));
            osw.println(sep);
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            osw.println("Name: " + OsUtils.getOsName() + " " + os.getArch() + " " + os.getVersion());
            osw.println("Processors available to JVM (mind Intel HT): " + os.getAvailableProcessors());
            osw.println("System load average: " + os.getSystemLoadAverage());
            try {
                // extended metrics are only available on the com.sun.management bean
                if (os instanceof com.sun.management.OperatingSystemMXBean) {
                    com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
                    osw.println("System CPU load: " + sunOs.getSystemCpuLoad());
                    osw.println("Process CPU load: " + sunOs.getProcessCpuLoad());
                    // e.g. 3,200,000,000 ns of CPU time / TO_MILLIS = 3,200 ms, which is then
                    // rendered as a readable duration.
                    osw.println("Process CPU time: " + RenderingUtils.prettyMilliseconds(sunOs.getProcessCpuTime() / TO_MILLIS));
                    osw.println("Memory: total available (depends on x32/x64 process): " + RenderingUtils.prettyBytes(sunOs.getTotalPhysicalMemorySize()) +
                            ", free: " + RenderingUtils.prettyBytes(sunOs.getFreePhysicalMemorySize()) +
                            ", committed virtual (amount of virtual memory that is guaranteed to be available to the running process): " + RenderingUtils.prettyBytes(sunOs.getCommittedVirtualMemorySize()));
                    osw.println("Swap total: " + RenderingUtils.prettyBytes(sunOs.getTotalSwapSpaceSize()) + ", swap free: " + RenderingUtils.prettyBytes(sunOs.getFreeSwapSpaceSize()));
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            osw.println();
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section7"));
            osw.println(sep);
            // Only one OS family is dumped, chosen by OsUtils.isWindows(). Every other OS gets the
            // Linux command set.
            if (OsUtils.isWindows()) {
                dumpWindowsProperties(osw);
            } else {
                dumpLinuxProperties(osw);
            }
            osw.println();
        } finally {
            osw.flush();
            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Runs the Linux diagnostic commands one after another and prints each output after its
     * ">command: " prefix. A failing command prints a placeholder and does not stop the commands
     * after it. Commands given NATIVE_COMMAND_TIMEOUT_MS are bounded at 10 s each, and the others
     * use the call without a timeout.
     */
    private static void dumpLinuxProperties(PrintStream osw) {
        dumpTo(osw, ">uname -a: ", "uname -a");
        dumpTo(osw, ">uname -m: ", "uname -m");

        dumpTo(osw, ">lsb_release -a: ", "lsb_release -a");

        dumpTo(osw, ">cat /proc/meminfo: ", "cat /proc/meminfo");
        dumpTo(osw, ">cat /proc/cpuinfo: ", "cat /proc/cpuinfo");
        dumpTo(osw, ">ulimit -a: ", "ulimit -a");

        // Mounts go through dumpMounts so credential options are masked before printing.
        dumpMounts(osw, ">cat /proc/mounts: ", "cat /proc/mounts");

        // sizes alongside: rotational flag, discard granularity/max -> TRIM/SSD support
        dumpTo(osw, ">lsblk: ", "lsblk -o NAME,KNAME,FSTYPE,SIZE,MOUNTPOINT,ROTA,DISC-GRAN,DISC-MAX");
        // From here most storage, clock, network and systemd commands get the 10 s bound. cat,
        // free, ps, ss and resolv.conf do not.
        dumpTo(osw, ">df -hT: ", "df -hT", NATIVE_COMMAND_TIMEOUT_MS);
        // LVM + device-mapper
        dumpTo(osw, ">blkid: ", "blkid", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">pvs: ", "pvs", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">vgs: ", "vgs", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">lvs: ", "lvs", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">dmsetup ls --tree: ", "dmsetup ls --tree", NATIVE_COMMAND_TIMEOUT_MS);
        SystemStorageInfoDumper.dumpLinux(osw);
        dumpTo(osw, ">free -h: ", "free -h");
        dumpTo(osw, ">ps: ", "ps -eo pid,ppid,user,%cpu,%mem,rss,etime,stat,comm --sort=-rss");
        dumpTo(osw, ">cat /proc/loadavg: ", "cat /proc/loadavg");

        // clock / NTP state
        dumpTo(osw, ">timedatectl: ", "timedatectl", NATIVE_COMMAND_TIMEOUT_MS);

        // network: addresses, routes and neighbours
        dumpTo(osw, ">ip addr: ", "ip addr", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">ip route: ", "ip route", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">ip neigh: ", "ip neigh", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">cat /etc/resolv.conf: ", "cat /etc/resolv.conf");
        // all sockets with their owning processes
        dumpTo(osw, ">ss -ape: ", "ss -ape");

        // scheduled jobs and failed units
        dumpTo(osw, ">systemctl list-timers: ", "systemctl list-timers --all --no-pager", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">systemctl --failed: ", "systemctl list-units --state=failed --no-pager", NATIVE_COMMAND_TIMEOUT_MS);
        // kernel messages (bounded wait)
        dumpTo(osw, ">dmesg -T: ", "dmesg -T", NATIVE_COMMAND_TIMEOUT_MS);
    }

    /**
     * Windows output is the "ver" line plus what SystemStorageInfoDumper.dumpWindows prints.
     */
    private static void dumpWindowsProperties(PrintStream osw) {
        dumpTo(osw, ">ver: ", "cmd /c ver");
        SystemStorageInfoDumper.dumpWindows(osw);
    }

    /**
     * Never throws. Any failure, including an exception thrown by println, leads to a second
     * attempt that prints the prefix with a fixed placeholder.
     */
    private static void dumpTo(PrintStream osw, String prefix, String command) {
        try {
            osw.println(prefix + OsUtils.execReadToString(command, true));
        } catch (Throwable t) {
            osw.println(prefix + "<no output (command failed)>");
        }
    }

    /**
     * Like {@link #dumpTo(PrintStream, String, String)} but bounded by the given timeout, so a hung
     * command cannot stall bundle generation indefinitely.
     */
    private static void dumpTo(PrintStream osw, String prefix, String command, long timeoutMs) {
        // Same as the call above, with the limit passed on to OsUtils.execReadToString. A timeout
        // counts as a failure and prints the placeholder.
        try {
            osw.println(prefix + OsUtils.execReadToString(command, true, timeoutMs));
        } catch (Throwable t) {
            osw.println(prefix + "<no output (command failed or timed out)>");
        }
    }

    /**
     * Dumps {@code /proc/mounts} with credential mount options redacted (cifs/nfs secrets).
     */
    private static void dumpMounts(PrintStream osw, String prefix, String command) {
        // Reads the command output once and replaces each credential option value with the
        // placeholder, keeping the key. e.g. "//srv/share /mnt cifs rw,username=svc,password=p1 0
        // 0" becomes "rw,username=<redacted>,password=<redacted> 0 0". Values end at a comma or
        // whitespace, so the options after them survive.
        try {
            String output = OsUtils.execReadToString(command, true);
            if (output != null) {
                // A key must start at a word boundary, so an option such as "nouser=x" is left
                // untouched.
                output = MOUNT_SECRET_PATTERN.matcher(output).replaceAll("$1=" + REDACTED);
            }
            osw.println(prefix + output);
        } catch (Throwable t) {
            osw.println(prefix + "<no output (command failed)>");
        }
    }

    /**
     * Lower-cases the key and strips '-', '_' and '.', then checks whether it contains any token.
     * e.g. "DB_PASS_WORD" becomes "dbpassword" and matches "password". "MY_PWD" becomes "mypwd"
     * and matches "pwd", while "PWD" and "OLD_PWD" are excluded first and return false. A null key
     * is treated as the empty string.
     */
    private static boolean isSensitiveKey(String key) {
        String normalized = (key == null ? "" : key.toLowerCase()).replaceAll("[-_.]", "");
        // the working-directory variables PWD and OLDPWD are not secrets
        if (normalized.equals("pwd") || normalized.equals("oldpwd")) {
            return false;
        }
        // Tokens are matched as substrings anywhere in the normalized key, so "apikey" matches
        // "X_API_KEY" and "tokenttl" matches "token".
        for (String token : SENSITIVE_KEY_TOKENS) {
            if (normalized.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of the given map where values of keys that look sensitive
     * (password/secret/token/credential/etc.) are replaced with a placeholder.
     */
    private static Map<Object, Object> redactSensitiveValues(Map<?, ?> source) {
        Map<Object, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // A sensitive key replaces the whole value. Only keys that are not sensitive have
            // their value scanned by VALUE_SECRET_PATTERN.
            if (isSensitiveKey(String.valueOf(key))) {
                value = REDACTED;
            } else if (value != null) {
                // also catch secret VALUES under benign keys, e.g. JAVA_OPTS=-Dpassword=…
                value = VALUE_SECRET_PATTERN.matcher(String.valueOf(value)).replaceAll("$1=" + REDACTED);
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Writes a thread dump into FOLDER_STATE/FILE_THREAD_DUMP. Every failure is logged and
     * swallowed, so the dump can never abort the bundle.
     */
    private void addThreadDumpToBundle(ZipOutputStream zos) {
        try {
            zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_THREAD_DUMP));
            PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
            try {
                // The dump gets a fixed "com.product" argument, a duration renderer and a header
                // timestamp taken when the dump starts.
                ThreadUtils.dumpStack(osw,
                        "com.product",
                        RenderingUtils::prettyDuration,
                        RenderingUtils.prettyDate(
                                DatetimeUtils.getCurrentDatetime(),
                                LocaleUtils.getTimestampFormat9()
                        )
                );
            } finally {
                osw.flush();
                try {
                    zos.closeEntry();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Always writes the FILE_API_CLIENT_INFO entry. A null value is printed by PrintStream as the
     * text "null". Failures are logged and swallowed.
     */
    private void addApiClientInfoToBundle(@N String apiClientInfo, ZipOutputStream zos) {
        try {
            zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_API_CLIENT_INFO));
            PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
            try {
                osw.print(apiClientInfo);
            } finally {
                osw.flush();
                try {
                    zos.closeEntry();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * CURRENT_TENANT adds one database. ALL_TENANTS runs only on the master tenant in multitenancy
     * mode and adds the "0" identifier first, then every tenant from getTenants(). That list is
     * not the enabled-local-with-master list used by the other sections.
     */
    private void addDatabasesToBundle(ZipOutputStream zos, SupportBundle.DATABASE_COLLECTION_TARGET target, Operation operation) throws IOException {
        switch (target) {
            case CURRENT_TENANT:
                addDatabase(multitenancyInfoService.getTenantInfo().getIdentifier(), zos, operation);
                break;
            case ALL_TENANTS:
                if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
                    return;
                }
                addDatabase("0", zos, operation);
                for (TenantInfo ti : multitenancyInfoService.getTenants().values()) {
                    addDatabase(ti.getIdentifier(), zos, operation);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }
    }

    /**
     * Stores one tenant's database under FOLDER_DATABASES/<tid>/db. The identifier "0" is the only
     * one passed to getConfigurationFor with a true second argument. Copy or export failures are
     * written into the zip as a FILE_DB_ERROR stack trace instead of aborting.
     */
    private void addDatabase(String tid, ZipOutputStream zos, Operation operation) throws IOException {
        DatabaseConfiguration databaseConfiguration = databaseManagementService.getConfigurationFor(tid, tid.equals("0"));
        String pathInZip = SupportBundleConstants.FOLDER_DATABASES + "/" + tid + "/" + "db";
        // Embedded databases are copied as a file. The alternative file is tried only when the
        // primary one is missing, with a warning in that case.
        if (databaseConfiguration.isEmbedded()) {
            File dbFile = databaseConfiguration.getH2DatabaseFile();
            if (!dbFile.exists()) {
                alerter.l7warn("services.support.bundle.no.default.h2.db", tid);
                dbFile = databaseConfiguration.getH2AlternativeDatabaseFile();
            }
            if (dbFile.exists()) {
                try {
                    ZipUtils.addFileToZip(zos, dbFile, pathInZip, null, operation, true);
                } catch (IOException io) {
                    alerter.error(io);
                    String errorMessage = ExceptionUtils.getStackTrace(io);
                    ZipUtils.addFileToZip(zos, errorMessage, pathInZip, SupportBundleConstants.FILE_DB_ERROR, operation);
                }
            } else {
                alerter.l7warn("services.support.bundle.no.h2.db", tid);
            }
        } else {
            // Exports use the fixed relative folder "externaldbdump". It is created if missing,
            // emptied if present, and deleted in finally whether or not the export succeeded.
            String path = "externaldbdump";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            } else {
                FileUtils.cleanDirectory(folder);
            }

            try {
                externalDatabaseService.exportDatabase(path, tid);
                if (folder.exists() && folder.isDirectory() && folder.canRead()) {
                    // Every exported file, searched recursively, is added under the database path.
                    // An empty export adds nothing.
                    Collection<File> files = FileUtils.listFiles(folder, null, true);

                    if (!files.isEmpty()) {
                        ZipUtils.addFilesToZip(zos, files, pathInZip, operation, true, false);
                    }
                }
            } catch (Exception ex) {
                alerter.error(ex);
                String errorMessage = ExceptionUtils.getStackTrace(ex);
                ZipUtils.addFileToZip(zos, errorMessage, pathInZip, SupportBundleConstants.FILE_DB_ERROR, operation);
            } finally {
                FileUtils.deleteDirectory(folder);
            }
        }

    }

    /**
     * Collects transporter and realtime replication logs for the target tenants, then the product
     * log files. ALL_TENANTS is a no-op unless this node is the master tenant in multitenancy
     * mode. A stop request between the two phases aborts via assertNotStopped.
     */
    private void addLogsToBundle(ZipOutputStream zos, SupportBundle.LOG_COLLECTION_TARGET target,
                                 Operation operation, final DateTime startDate, final DateTime endDate,
                                 final String timezoneId) throws IOException {
        if (target == SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS
                && (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant())) {
            return;
        }

        String path;

        switch (target) {
            case CURRENT_TENANT: {
                String currentTenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
                path = LoggingServiceImpl.getTenantLogPath(currentTenantIdentifier);
                // The current tenant's transporter logs are requested with
                // skipAssignedTransporters false. The all-tenants loop below passes true.
                addTransporterLogs(zos, currentTenantIdentifier, operation, startDate, endDate, timezoneId, false);
                addRealtimeReplicationLogs(zos, currentTenantIdentifier, operation);
                break;
            }
            case ALL_TENANTS:
                // ALL_TENANTS reads from the root log path, whose subfolders addProductLogs walks
                // one by one.
                path = LoggingServiceImpl.getLogPath();
                Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo ti : tenants.values()) {
                    addTransporterLogs(zos, ti.getIdentifier(), operation, startDate, endDate, timezoneId, true);
                    addRealtimeReplicationLogs(zos, ti.getIdentifier(), operation);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }

        assertNotStopped(operation);

        addProductLogs(zos, operation, path, target, startDate, endDate);
    }

    /**
     * Adds product log files to the zip root path. With no dates, files are listed recursively.
     * With either date set, only the folder's direct children passing ModifiedDateFileFilter are
     * taken. For ALL_TENANTS only the subfolders of the root path are read, so files lying
     * directly in the root are not included.
     */
    private void addProductLogs(ZipOutputStream zos, Operation operation, String path,
                                SupportBundle.LOG_COLLECTION_TARGET target,
                                DateTime startDate, DateTime endDate) throws IOException {
        File logsDir = new File(path);
        if (target.equals(SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS)) {
            File[] childFolders = logsDir.listFiles((dir, name) -> new File(dir, name).isDirectory());
            // listFiles returns null when the path is missing or not a directory, and then nothing
            // is added.
            if (childFolders == null) {
                return;
            }
            for (File childFolder : childFolders) {
                if (childFolder.exists() && childFolder.isDirectory() && childFolder.canRead()) {
                    Collection<File> logs;
                    // Only when both dates are null does the listing include nested folders.
                    if (startDate == null && endDate == null) {
                        logs = FileUtils.listFiles(childFolder, null, true);
                    } else {
                        ModifiedDateFileFilter filter = new ModifiedDateFileFilter(startDate, endDate);
                        logs = Arrays.asList(childFolder.listFiles(filter));
                    }

                    if (!logs.isEmpty()) {
                        ZipUtils.addFilesToZip(zos, logs, null, operation, true, false);
                    }
                }
            }
        } else if (logsDir.exists() && logsDir.isDirectory() && logsDir.canRead()) {
            Collection<File> logs;
            if (startDate == null && endDate == null) {
                logs = FileUtils.listFiles(logsDir, null, true);
            } else {
                ModifiedDateFileFilter filter = new ModifiedDateFileFilter(startDate, endDate);
                logs = Arrays.asList(logsDir.listFiles(filter));
            }
            if (!logs.isEmpty()) {
                ZipUtils.addFilesToZip(zos, logs, null, operation, true, false);
            }
        }
    }

    /**
     * Asks the transporter service, inside a RunAsClosure for the tenant, to collect logs in
     * parallel, optionally bounded by start and end times. Non-empty files go under
     * "transporterLogs", and zero-length or missing ones only produce a warning per transporter.
     */
    private void addTransporterLogs(ZipOutputStream zos, String tid, Operation operation,
                                    DateTime startDate, DateTime endDate, String timezoneId,
                                    boolean skipAssignedTransporters) throws IOException {
        alerter.l7info("services.support.bundle.request.transporter.logs", tid, startDate, endDate, timezoneId);
        // Each bound is converted to unix time in the given timezone, and a null date stays null
        // so that side is left open.
        final Long startDateUnixTime = (startDate != null) ? DatetimeUtils.unixTime(startDate, timezoneId) : null;
        final Long endDateUnixTime = (endDate != null) ? DatetimeUtils.unixTime(endDate, timezoneId) : null;
        CollectTransporterFilesResponse response = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(operation.getProgressListener())
                        .setRunParallelCollection(true)
                        .setStartDateUnixTime(startDateUnixTime)
                        .setEndDateUnixTime(endDateUnixTime)
                        .setSkipAssignedTransporters(skipAssignedTransporters);
                return (T) transporterService.collectTransporterLogs(request);
            }
        }.runAsSystemNoException(tid);
        // A null response, null array or empty array logs a warning and adds nothing.
        if (response == null || response.getCollectedFiles() == null || response.getCollectedFiles().length == 0) {
            alerter.l7warn("services.support.bundle.no.logs", tid);
            return;
        }
        CollectTransporterFilesResponse.CollectedFileHolder[] logHolders = response.getCollectedFiles();
        List<File> files = new ArrayList<>(logHolders.length);
        assertNotStopped(operation);
        try {
            for (CollectTransporterFilesResponse.CollectedFileHolder logHolder : logHolders) {
                if (logHolder.getFile() != null && logHolder.getFile().length() > 0) {
                    files.add(logHolder.getFile());
                } else {
                    alerter.l7warn("services.support.bundle.no.transporter.logs", tid, logHolder.getTransporterName());
                }
            }
            ZipUtils.addFilesToZip(zos, files, "transporterLogs", operation, true, false);
        } finally {
            // The collected files are deleted after zipping, whether or not it succeeded. Files
            // skipped as empty are not in the list and are not deleted.
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /**
     * Same shape as addTransporterLogs for realtime replication logs: collected inside a
     * RunAsClosure for the tenant, stored under "realtimeReplicationLogs", warnings name the host,
     * and the zipped files are deleted in finally.
     */
    private void addRealtimeReplicationLogs(ZipOutputStream zos, String tid, Operation operation) throws IOException {
        CollectLogResponse response = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                CollectLogRequest request = new CollectLogRequest(operation.getProgressListener());
                return (T) realtimeReplicationLogsService.run(request);
            }
        }.runAsSystemNoException(tid);
        // The stop check comes before the response is looked at, so a stopped operation aborts
        // even when logs were returned.
        assertNotStopped(operation);
        if (response == null || response.getCollectedFiles() == null || response.getCollectedFiles().isEmpty()) {
            alerter.l7warn("services.support.bundle.no.logs", tid);
            return;
        }
        List<CollectLogResponse.CollectedFileHolder> logHolders = response.getCollectedFiles();
        List<File> files = new ArrayList<>(logHolders.size());
        try {
            for (CollectLogResponse.CollectedFileHolder logHolder : logHolders) {
                if (logHolder.getFile() != null && logHolder.getFile().length() > 0) {
                    files.add(logHolder.getFile());
                } else {
                    alerter.l7warn("services.support.bundle.no.transporter.logs", tid, logHolder.getHost());
                }
            }
            ZipUtils.addFilesToZip(zos, files, "realtimeReplicationLogs", operation, true, false);
        } finally {
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /**
     * Collects transporter repository metadata for the current tenant, or for every enabled local
     * tenant plus the master. ALL_TENANTS is a no-op unless this node is the master tenant in
     * multitenancy mode. A final stop check runs after all tenants are done.
     */
    private void addRepositoryMetadataToBundle(ZipOutputStream zos, SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET target, Operation operation) throws IOException {
        if (target == SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.ALL_TENANTS
                && (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant())) {
            return;
        }

        switch (target) {
            case CURRENT_TENANT: {
                String currentTenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
                addTransporterRepositoryMetadata(zos, currentTenantIdentifier, operation);
                break;
            }
            case ALL_TENANTS:
                Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo ti : tenants.values()) {
                    addTransporterRepositoryMetadata(zos, ti.getIdentifier(), operation);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }

        assertNotStopped(operation);

    }

    /**
     * Collects one tenant's repository metadata inside a RunAsClosure and stores non-empty files
     * under "repositoryMetadata". Empty results only produce warnings, and the zipped files are
     * deleted in finally.
     */
    private void addTransporterRepositoryMetadata(ZipOutputStream zos, String tid, Operation operation) throws IOException {
        CollectTransporterFilesResponse response = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(operation.getProgressListener());
                return (T) transporterService.collectTransporterRepositoryMetadata(request);
            }
        }.runAsSystemNoException(tid);
        assertNotStopped(operation);
        if (response == null || response.getCollectedFiles() == null || response.getCollectedFiles().length == 0) {
            alerter.l7warn("services.support.bundle.no.repository.metadata", tid);
            return;
        }
        CollectTransporterFilesResponse.CollectedFileHolder[] metadataHolders = response.getCollectedFiles();
        List<File> files = new ArrayList<>(metadataHolders.length);
        try {
            for (CollectTransporterFilesResponse.CollectedFileHolder metadataHolder : metadataHolders) {
                if (metadataHolder.getFile() != null && metadataHolder.getFile().length() > 0) {
                    files.add(metadataHolder.getFile());
                } else {
                    alerter.l7warn("services.support.bundle.no.transporter.repository.metadata", tid, metadataHolder.getTransporterName());
                }
            }
            ZipUtils.addFilesToZip(zos, files, "repositoryMetadata", operation, true, false);

        } finally {
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /**
     * Copies the product version field by field into the bundle metadata type, in the order its
     * constructor expects.
     */
    private SupportBundleProductVersion toSupportBundleVersion(ProductVersion version) {
        return new SupportBundleProductVersion(version.getWebsiteUrl(),
                version.getSupportEmail(),
                version.getSalesEmail(),
                version.getProductUuid(),
                version.getUpdateCheckUrl(),
                version.getHelpCenterUrl(),
                version.getCompany(),
                version.getProductName(),
                version.getVersion(),
                version.getShortVersion(),
                version.getBuild(),
                version.getCopyright(),
                version.getReleaseDate()
        );
    }

    /**
     * Turns a stop request into an IOException. generateContent catches it, sees the stopped flag
     * and returns null, and run then cancels the bundle.
     */
    private void assertNotStopped(Operation operation) throws IOException {
        if (operation.isStopped()) {
            throw new IOException("stopped");
        }
    }
}
