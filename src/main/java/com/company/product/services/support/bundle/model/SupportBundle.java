/*
 * JPA entity for one support bundle request, keyed by a random uuid string made at construction,
 * with its creation time in milliseconds, lifecycle state, delivery target and a collection scope
 * for each area, all enums stored by name. Errors and disconnected tenant uuids live in two
 * element-collection tables joined on bundle_uuid and load eagerly with the bundle.
 */
package com.company.product.services.support.bundle.model;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "support_bundle")
public class SupportBundle {
    /**
     * Starts as NEW; SupportBundleService.updateTargetFile sets READY.
     */
    public enum STATE { NEW, RUNNING, READY, FAILED, CANCELLED }

    public enum TARGET { NONE, AUTO, FILE, EMAIL, CALL_HOME_SCHEDULED, USER_SCHEDULED }

    public enum LOG_COLLECTION_TARGET { NONE, CURRENT_TENANT, ALL_TENANTS }

    public enum DATABASE_COLLECTION_TARGET { NONE, CURRENT_TENANT, ALL_TENANTS }

    public enum SUBSYSTEM_COLLECTION_TARGET { NONE, CURRENT_TENANT, ALL_TENANTS }

    /**
     * Unlike the other collection scopes, system info has no ALL_TENANTS option.
     */
    public enum SYSTEM_INFO_COLLECTION_TARGET { NONE, CURRENT_TENANT }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET { NONE, CURRENT_TENANT, ALL_TENANTS }

    public enum COLLECT_SUPPORT_OPTION { MANUAL, AUTOMATIC }

    @Id
    private String uuid = UUID.randomUUID().toString();
    private String name;
    private String description;
    @Column(name = "back_email")
    private String backEmail;
    @Column(name = "api_client_info")
    private String apiClientInfo;
    private String filename;
    /**
     * Boxed, so it stays null until a target file is recorded.
     */
    private Long size;
    @Column(name = "created_ms")
    private long created = System.currentTimeMillis();
    /**
     * EnumType.STRING stores the constant name, so renaming a constant breaks existing rows while
     * reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    private STATE state = STATE.NEW;
    @Enumerated(EnumType.STRING)
    private TARGET target = TARGET.FILE;
    @Enumerated(EnumType.STRING)
    @Column(name = "log_target")
    private LOG_COLLECTION_TARGET logCollectionTarget = LOG_COLLECTION_TARGET.NONE;
    @Enumerated(EnumType.STRING)
    @Column(name = "database_target")
    private DATABASE_COLLECTION_TARGET databaseCollectionTarget = DATABASE_COLLECTION_TARGET.NONE;
    @Enumerated(EnumType.STRING)
    @Column(name = "subsystem_target")
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget = SUBSYSTEM_COLLECTION_TARGET.NONE;
    @Enumerated(EnumType.STRING)
    @Column(name = "system_info_target")
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget = SYSTEM_INFO_COLLECTION_TARGET.NONE;
    @Enumerated(EnumType.STRING)
    @Column(name = "repository_metadata_target")
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget = REPOSITORY_METADATA_COLLECTION_TARGET.NONE;
    @Enumerated(EnumType.STRING)
    @Column(name = "collect_support_option")
    private COLLECT_SUPPORT_OPTION collectSupportOption = COLLECT_SUPPORT_OPTION.MANUAL;
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "support_bundle_error", joinColumns = @JoinColumn(name = "bundle_uuid"))
    private List<SupportBundleError> errors = new ArrayList<>();
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "support_bundle_disconnected", joinColumns = @JoinColumn(name = "bundle_uuid"))
    @Column(name = "tenant_uuid")
    private Set<String> disconnectedRemoteTenantUuids = new LinkedHashSet<>();
}
