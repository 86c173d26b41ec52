/*
 * Supplies the product-specific hooks for the update run inherited from AbstractProductUpdater,
 * entered through checkAndUpdate, which first creates the runtime temp folder. Each hook reads
 * product state from the static VersionService and MultitenancyInfoService and reaches the
 * database through the inherited databaseManagementService, always with the updater Hibernate
 * configuration file and the configuration returned for tenant "0". The supplied stop check is
 * passed into the database in-use check so a caller can interrupt it. Database cleanup is handed
 * to a DatabaseCleanupManager, and its failure flag is exposed statically.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementService.DatabaseUseState;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class ProductUpdater extends AbstractProductUpdater {

    /**
     * Built from the inherited service and this::log, so cleanup messages go through this
     * updater's log.
     */
    private final DatabaseCleanupManager databaseCleanupManager;
    /**
     * The constructors without a supplier pass one that always returns false, so the in-use check
     * is then never interrupted through it.
     */
    private final BooleanSupplier stopRequested;

    public ProductUpdater() {
        this(() -> false);
    }

    /**
     * Public constructors build their own service over a new UserdataSettingsServiceImpl; the
     * package-private ones accept a prepared service instead.
     */
    public ProductUpdater(BooleanSupplier stopRequested) {
        this(new DatabaseManagementService(new UserdataSettingsServiceImpl()), stopRequested);
    }

    ProductUpdater(DatabaseManagementService databaseManagementService) {
        this(databaseManagementService, () -> false);
    }

    ProductUpdater(DatabaseManagementService databaseManagementService, BooleanSupplier stopRequested) {
        super(databaseManagementService);
        this.stopRequested = stopRequested;
        // This runs after super(...), so the inherited service field is read only once the parent
        // constructor has finished.
        this.databaseCleanupManager = new DatabaseCleanupManager(this.databaseManagementService, this::log);
    }

    @Override
    public void checkAndUpdate() {
        /** Create temp folder to store runtime data. */
        File tmpDir = new File("userdata/temp");
        // mkdir creates only the last path level, and its boolean result is ignored, so an
        // existing folder does not stop the update.
        tmpDir.mkdir();
        super.checkAndUpdate();
    }

    @Override
    protected boolean isMasterTenant(String tid) {
        return MultitenancyInfoService.isMasterTenant(tid);
    }

    @Override
    protected UpdaterInitialInfo getInitialInfo() {
        return new UpdaterInitialInfo(
                VersionService.getProductVersion(),
                MultitenancyInfoService.isMultitenancyModeEnabled(),
                "0",
                "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                "config/updater.hibernate.cfg.xml",
                "database-migration/db-initial-3.0.0.xml",
                "database-migration/db-changelog-master.xml"
        );
    }

    @Override
    protected void setProductUpdated(boolean updated, String previousVersion) {
        VersionService.setProductUpdated(updated, previousVersion);
    }

    @Override
    protected boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException {
        // Validity is decided by the service using the tenant "0" configuration, the updater
        // config file and 60 as its last argument.
        return databaseManagementService.checkDatabaseConnection(
                createForMasterTenant(),
                "config/updater.hibernate.cfg.xml",
                60
        );
    }

    @Override
    protected boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        DatabaseConfiguration dc = createForMasterTenant();
        // The in-use check runs only for a single-tenant external database; embedded or
        // multitenant setups always report the database as free.
        if (!multitenancyModeEnabled && !dc.isEmbedded()) {
            DatabaseUseState state = databaseManagementService.checkDatabaseBeingUsed(
                    dc,
                    "config/updater.hibernate.cfg.xml",
                    "select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'",
                    "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                    PlatformConstants.DB_ALIVE_IN_SECONDS,
                    stopRequested
            );
            // A STOPPED state becomes an unchecked exception instead of false, so it leaves this
            // hook outside its boolean result.
            if (state == DatabaseUseState.STOPPED) {
                throw new IllegalStateException("Startup stopped during the database being used check.");
            }
            // Every state other than NOT_USED, including one where the database is in use, yields
            // false.
            return (state == DatabaseUseState.NOT_USED);
        } else {
            return true;
        }
    }

    @Override
    protected boolean checkCompatibleDatabase() throws DatabaseManagementServiceException {
        // Compatibility is enforced only on production builds.
        if (!VersionService.isProductionMode()) {
            return true;
        }

        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        ProductVersion version = VersionService.getProductVersion();
        DatabaseConfiguration dc = createForMasterTenant();
        // The same key is passed to the detailed check and, as a flag, to decide, where null and
        // empty both count as no key.
        String encryptionKey = databaseManagementService.getDatabaseEncryptionKey();
        CheckCompatibleDatabaseResponse response = databaseManagementService.checkCompatibleDatabaseDetailed(
                dc,
                "config/updater.hibernate.cfg.xml",
                version.getVersion(),
                multitenancyModeEnabled,
                "select VALUE from SETTINGS where NAME = 'system.product.version'",
                "select VALUE from SETTINGS where NAME = 'system.mt'",
                "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                encryptionKey,
                "select VALUE from SETTINGS where NAME = 'system.encryption.test'"
        );

        // The database file is resolved only for the embedded database.
        File databaseFile = dc.isEmbedded() ? dc.getH2DatabaseFile() : null;
        // The verdict combines the detailed response with local facts; for example, a refusal
        // verdict combined with a non-empty key leads to REFUSE_EMPTY_KEY_PRESENT and then to
        // false.
        StartupDatabaseCheck.Verdict verdict = StartupDatabaseCheck.decide(
                response,
                dc.isEmbedded(),
                multitenancyModeEnabled,
                encryptionKey != null && !encryptionKey.isEmpty(),
                StartupDatabaseCheck.hasDatabaseBackups(databaseFile)
        );

        switch (verdict) {
            case PROCEED:
                return true;
            case PROCEED_UNVERIFIABLE:
                logl7("updater.update.db.check.skipped.older");
                return true;
            // Both refusal cases report through faill7 with the database file path and
            // "config.properties", then return false.
            case REFUSE_EMPTY_KEY_PRESENT:
                faill7("updater.update.db.empty.key.present", databaseFile.getAbsolutePath(), "config.properties");
                return false;
            case REFUSE_EMPTY_BACKUPS_PRESENT:
                faill7("updater.update.db.empty.backups.present", databaseFile.getAbsolutePath(), "config.properties");
                return false;
            // Any verdict not listed counts as incompatible.
            default:
                return false;
        }
    }

    @Override
    protected void saveProductConfiguration() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        ProductVersion version = VersionService.getProductVersion();
        DatabaseConfiguration dc = createForMasterTenant();
        String dialect = dc.getDialect();
        // The dialect has already been read before this return, so getDialect runs even in
        // multitenant mode, where nothing is saved.
        if (multitenancyModeEnabled) {
            return;
        }

        // Because the multitenant case returned above, "system.mt" is always stored as "false"
        // here.
        Map<String, String> properties = new HashMap<>();
        properties.put("system.product.version", version.getVersion());
        properties.put("system.mt", String.valueOf(multitenancyModeEnabled));
        // In the template, {0} takes a property name and {1} its value, once for each map entry.
        databaseManagementService.saveProductConfiguration(
                dc,
                "config/updater.hibernate.cfg.xml",
                "update SETTINGS set VALUE = {1} where NAME = {0}",
                properties
        );
        // The settings update has already been sent when an unknown dialect throws, so the
        // exception follows the saved version values.
        switch (dialect) {
            case "org.hibernate.dialect.H2Dialect":
                break;
            case "org.hibernate.dialect.PostgreSQL82Dialect":
                // For PostgreSQL the "system.product.alive" setting is also refreshed with the
                // current epoch seconds, the value the in-use check reads.
                databaseManagementService.runCustomUpdate(
                        dc,
                        null,
                        "config/updater.hibernate.cfg.xml",
                        (Connection connection) -> {
                            // With auto-commit on, the update is committed without an explicit
                            // commit call inside this callback.
                            connection.setAutoCommit(true);
                            try (Statement stmt = connection.createStatement()) {
                                String sql = "update Settings set VALUE = cast(extract(epoch from now()) as int) where NAME = 'system.product.alive'";
                                stmt.executeUpdate(sql);
                            }
                        }
                );
                break;
            default:
                throw new DatabaseManagementServiceException("Unsupported hibernate dialect!");
        }
    }

    @Override
    protected void cleanupDatabase(String tid) throws DatabaseManagementServiceException {
        databaseCleanupManager.run(tid);
    }

    private DatabaseConfiguration createForMasterTenant() throws DatabaseManagementServiceException {
        // Every master-level operation in this class goes through this call with tenant "0" and
        // true.
        return databaseManagementService.getConfigurationFor("0", true);
    }

    @Override
    protected void updateDatabaseConfigurationIfNeeded() {
        correctDatabaseDialect();
    }

    /**
     * Replaces the org.hibernate.dialect.PostgreSQLDialect setting with the
     * org.hibernate.dialect.PostgreSQL82Dialect setting.
     */
    private void correctDatabaseDialect() {
        // Settings are set up first, so the dialect can be read from them.
        UserdataSettingsServiceImpl.setup();
        String dbDialect = databaseManagementService.getDatabaseDialect();

        String oldText = "org.hibernate.dialect.PostgreSQLDialect";
        String newText = "org.hibernate.dialect.PostgreSQL82Dialect";

        // Only update element if required
        if (dbDialect != null && !dbDialect.isEmpty() && !dbDialect.toLowerCase().contains(newText.toLowerCase()) && dbDialect.toLowerCase().contains(oldText.toLowerCase())) {
            try {
                dbDialect = dbDialect.replace(oldText, newText);
                databaseManagementService.overwriteDatabaseDialect(dbDialect);
                logl7("database.dialect setting was patched with \"" + newText + "\". This is used for all tenants.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag comes from static state in DatabaseCleanupManager, so it can be read without any
     * updater instance.
     */
    public static boolean isCleanupDatabaseFailed() {
        return DatabaseCleanupManager.isCleanupDatabaseFailed();
    }

}
