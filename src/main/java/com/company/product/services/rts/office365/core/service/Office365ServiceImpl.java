/*
 * Runs item-level recovery of Office 365 backup data through browse sessions. createSession starts
 * a session by running the open operation, and later calls name that session by its UUID to list
 * paths, search, collect extended info, download, forward or recover items, and finally close it.
 * Each session's state is an Office365SessionContext that the ephemeral data service stores under
 * the "ITEM_RECOVERY_SERVICE" key and the session UUID, and this class reads or changes its map of
 * operations only while holding the context's LOCK. Asynchronous work hands back an operation id,
 * which callers poll with getOperationStatus, read with getListResult or getExtendedInfoResult,
 * and drop with remove. getOffice365DiVidByGuid maps a backed-up source back to an inventory vid,
 * first through the savepoint's job execution step and then by GUID.
 */
package com.company.product.services.rts.office365.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.rts.office365.core.operations.Office365CollectExtendedInfoOperation;
import com.company.product.services.rts.office365.core.operations.Office365CollectListResultOperation;
import com.company.product.services.rts.office365.core.operations.Office365DownloadOperation;
import com.company.product.services.rts.office365.core.operations.Office365ForwardOperation;
import com.company.product.services.rts.office365.core.operations.Office365ListOperation;
import com.company.product.services.rts.office365.core.operations.Office365RecoveryOperation;
import com.company.product.services.rts.office365.core.operations.Office365SearchOperation;
import com.company.product.services.rts.office365.core.operations.Office365SessionCloseOperation;
import com.company.product.services.rts.office365.core.operations.Office365SessionOpenOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.utils.RenderingUtils.prettyDate;
import static com.company.product.utils.RenderingUtils.renderFilename;
import static com.company.product.utils.ValidationUtils.assertNotEmpty;
import static com.company.product.utils.ValidationUtils.assertNotNull;
import static com.company.product.utils.ValidationUtils.assertValidId;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Singleton Spring service whose fields are all injected collaborators, so per-session data is
 * kept only in the contexts held by the ephemeral data service and never in fields of this class.
 */
@Service
public class Office365ServiceImpl implements Office365Service {


    /**
     * Used only in list, to report a failed removal of the temporary list operation without
     * replacing the list result or the original exception.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Starts a session; its OpenResponse carries the new session UUID and the id of the open
     * operation that createSession returns to the caller.
     */
    @Autowired
    private Office365SessionOpenOperation office365SessionOpenOperation;

    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;

    @Autowired
    private Office365ListOperation office365ListOperation;

    /**
     * Shared by list and getListResult to turn a list or search operation, named by session UUID
     * and operation id, into an FlrSessionListResult.
     */
    @Autowired
    private Office365CollectListResultOperation office365CollectListResultOperation;

    @Autowired
    private Office365CollectExtendedInfoOperation office365CollectExtendedInfoOperation;

    @Autowired
    private Office365SearchOperation office365SearchOperation;

    @Autowired
    private Office365DownloadOperation office365DownloadOperation;

    @Autowired
    private Office365ForwardOperation office365ForwardOperation;

    @Autowired
    private Office365RecoveryOperation office365RecoveryOperation;

    /**
     * Holds the Office365SessionContext of every open session under the "ITEM_RECOVERY_SERVICE"
     * key and the session UUID; listSessions also reads it per user.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private ItemRecoveryResolverService itemRecoveryResolverService;

    @Autowired
    private ItemDtoFactory itemDtoFactory;

    @Autowired
    private TeamService teamService;

    @Autowired
    private ExchangeMailboxService exchangeMailboxService;

    @Autowired
    private OneDriveService oneDriveService;

    @Autowired
    private SharePointService sharePointService;

    /**
     * Used with gr to reach the job execution step behind a savepoint when getOffice365DiVidByGuid
     * tries the savepoint path first.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Generic loader, used in this class only to fetch a JobExecutionStep by the id stored on a
     * savepoint.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Validates the DTO, builds an OpenRequest from it and the caller's user session id, and runs
     * the open operation; DTO enums are mapped to service enums by DtoHelperService. OLR support
     * is always requested, and appScan is true only when the DTO holds Boolean.TRUE, so a null
     * flag becomes false.
     */
    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException {
        // Validation
        validateCreateRequest(createRequestDto);
        // Validation ran before this try, so its errors reach the caller as they are, while any
        // Throwable from mapping or running the request, Errors included, is wrapped in
        // ItemRecoveryManagementException.
        try {
            // Create request
            OpenRequest openRequest = new OpenRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, createRequestDto.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequestDto.getType()))
                    .setId(createRequestDto.getId())
                    .setSpId(createRequestDto.getSpId())
                    .setOlrSupport(true)
                    .setAppScan(Boolean.TRUE.equals(createRequestDto.getAppScan()))
                    .setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequestDto.getAppType()))
                    .setProxyTransporterVid(createRequestDto.getProxyTransporterVid())
                    .setSavepointEncryptionPasswordId(createRequestDto.getSpEncryptionPasswordId());

            // Run ON OpenRequest
            OpenResponse result = runSessionOpenOperation(openRequest);

            // Create result
            return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Checks the required fields and that id and savepoint id are valid ids, then builds the
     * target vid from type and id and accepts only backups and VMs; any other source ends with
     * FeatureNotSupportedException before a session is opened.
     */
    private void validateCreateRequest(CreateRequestDto createRequestDto) {
        assertNotNull(createRequestDto, "common.error.empty.value", "createRequest");
        assertNotNull(createRequestDto.getHvType(), "common.error.empty.value", "createRequest.hvType");
        assertNotNull(createRequestDto.getType(), "common.error.empty.value", "createRequest.type");
        assertValidId(createRequestDto.getId(), "common.error.valid.id", "createRequest.id");
        assertValidId(createRequestDto.getSpId(), "common.error.valid.id", "createRequest.spId");
        String targetVid = InventoryTypeService.toVid(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequestDto.getType()), createRequestDto.getId());
        if (!(InventoryTypeService.isBackup(targetVid) || InventoryTypeService.isVm(targetVid))) {
            throw new FeatureNotSupportedException("unsupported source type");
        }
    }

    private OpenResponse runSessionOpenOperation(OpenRequest openRequest) throws ItemRecoveryServiceException {
        return office365SessionOpenOperation.run(openRequest);
    }

    /**
     * Performs no validation of its own; the UUID goes to FlrUtils unchanged, with null as the
     * third argument.
     */
    @Override
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        return FlrUtils.getState(sessionUuid, ephemeralDataService, null);
    }

    /**
     * Returns null instead of throwing when the operation id is not in the session's map, for
     * example after remove, whereas an unknown session UUID fails inside
     * getOffice365SessionContext and reaches the caller wrapped.
     */
    @Override
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // validation
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            //get operation status
            OperationStatus status = getOperationState(sessionUuid, operationId);
            // Copies the status snapshot field by field; only the state needs mapping, from the
            // service enum to the API RECOVERY_OPERATION_STATE enum.
            return Objects.nonNull(status) ?
                    new OperationStatusDto().setId(status.getOperationId())
                            .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                            .setReason(status.getReason())
                            .setReasonHint(status.getReasonHint())
                            .setProgress(status.getProgress())
                            .setFound(status.getFound())
                    : null;
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Both checks run before any session lookup, so an empty operation id is rejected even for a
     * session that exists.
     */
    private void validateSessionUuidAndOperationId(String sessionUuid, String operationId) {
        validateSessionUuid(sessionUuid);
        validateOperationId(operationId);
    }

    private void validateSessionUuid(String sessionUuid) {
        FlrUtils.validateSessionUuid(sessionUuid);
    }

    private void validateOperationId(String operationId) {
        assertNotEmpty(operationId, "common.error.empty.value", "operationId");
    }

    /**
     * Wraps the operation in an OperationStatus snapshot; a missing operation yields null, and a
     * failure while building the snapshot becomes ItemRecoveryServiceException.
     */
    private OperationStatus getOperationState(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        OperationStatus operationState = null;
        // get operation by id
        ItemRecoveryOperation itemRecoveryOperation = getItemRecoveryOperation(sessionUuid, operationId);
        if (Objects.nonNull(itemRecoveryOperation)) {
            try {
                operationState = new OperationStatus(itemRecoveryOperation);
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return operationState;
    }

    /**
     * Reads the operations map under the context's LOCK because doRemove changes the same map
     * under that lock; returns null when the context or the id is absent.
     */
    private ItemRecoveryOperation getItemRecoveryOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        ItemRecoveryOperation itemRecoveryOperation = null;
        Office365SessionContext office365SessionContext = getOffice365SessionContextCheckingOperationId(sessionUuid, operationId);
        if (Objects.nonNull(office365SessionContext)) {
            try {
                synchronized (office365SessionContext.getLOCK()) {
                    itemRecoveryOperation = office365SessionContext.getOperations().get(operationId);
                }
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return itemRecoveryOperation;
    }

    /**
     * A null operation id short-circuits to a null context, so no session lookup happens and
     * callers then see no operation rather than an error.
     */
    private Office365SessionContext getOffice365SessionContextCheckingOperationId(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        return Objects.isNull(operationId) ? null : getOffice365SessionContext(sessionUuid);
    }

    /**
     * A null UUID gives null, but a non-null UUID with no stored context throws, so callers can
     * tell a missing argument apart from an unknown session.
     */
    private Office365SessionContext getOffice365SessionContext(String sessionUuid) throws ItemRecoveryServiceException {
        Office365SessionContext office365SessionContext = null;
        if (Objects.nonNull(sessionUuid)) {
            office365SessionContext =
                    (Office365SessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
            if (Objects.isNull(office365SessionContext)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
        }
        return office365SessionContext;
    }

    /**
     * Reads the result of an earlier list or search operation. Search results go through the
     * search wrapper; plain listings are wrapped from offset 0 with limit 4000 and the NORMAL
     * filter, and full paths are added only when the listed path is exactly "/". Unlike list, this
     * leaves the operation in the session map, so remove has to drop it.
     */
    @Override
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // Validation
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            FlrSessionListResult result;
            // Run ON CollectListResultRequest
            result = runCollectListResultOperation(sessionUuid, operationId);
            // Create FlrListDto
            return result.isSearch() ?
                    wrapSearchListResult(result, FlrConstants.RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE) :
                    wrapListResult(result, 0, 4000, FlrConstants.LIST_FILTER.NORMAL,
                            "/".equals(result.getPath()),
                            FlrConstants.RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Items are built as PathableRestorableItem and their names resolved by a new
     * FilesystemObjectNameResolverImpl on each call.
     */
    private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        return FlrUtils.wrapSearchListResult(result, itemDtoFactory, PathableRestorableItem.class, new FilesystemObjectNameResolverImpl(), viewType);
    }

    /**
     * Thin adapter to FlrUtils.wrapListResult that fixes the two null arguments used for Office
     * 365 and passes start, limit, filter and view type through.
     */
    private FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER listFilter,
                                                          boolean addFullPath, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        return FlrUtils.wrapListResult(result, start, limit, listFilter, addFullPath, null,
                itemDtoFactory, itemRecoveryResolverService, null, viewType);
    }

    private FlrSessionListResult runCollectListResultOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        return office365CollectListResultOperation.run(sessionUuid, operationId);
    }

    /**
     * Lists a path in one call from the caller's view: it starts a list operation, collects its
     * result at once and then removes the operation, so repeated list calls leave no entries
     * behind in the session.
     */
    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path,
                                               ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start, @N Integer limit) throws ItemRecoveryManagementException {
        // Validation
        validateSessionUuid(sessionUuid);
        try {
            // A null or empty path means the root, so "" and "/" list the same folder and both ask
            // for full paths when wrapping.
            path = isNull(path) || path.isEmpty() ? "/" : path;
            FlrSessionListResult result;
            String operationId = null;
            FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);
            // The request gets start and limit exactly as given, possibly null; the defaults 0 and
            // 4000 are applied only when the result is wrapped below.
            try {
                ListPathRequest request =
                        new ListPathRequest().setUuid(sessionUuid).setPath(path)
                                .setListFilter(targetListFilter).setListMode(targetListMode).setStart(start).setLimit(limit);
                // Run ON ListPathRequest
                operationId = runListOperation(request);
                // Run ON CollectListResultRequest
                result = runCollectListResultOperation(sessionUuid, operationId);
            } finally {
                // Removal runs whether or not collecting succeeded; its own failure is only sent
                // to the alerter, so it neither replaces a collect exception nor discards a good
                // result.
                if (nonNull(operationId)) {
                    try {
                        removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
            // Create FlrListDto
            return wrapListResult(result, isNull(start) ? 0 : start, isNull(limit) ? 4000 : limit,
                    targetListFilter, "/".equals(path), FlrConstants.RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE);
        } catch (Throwable t) {

            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Starts an extended-info collection for one path and returns the string produced by the
     * collect operation; validation happens before the try, so an empty path fails unwrapped.
     */
    @Override
    public String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException {
        // Validation
        validateSessionUuid(sessionUuid);
        validatePath(path);
        path = path.isEmpty() ? "/" : path;
        try {
            // Run ON CollectExtendedInfoRequest
            return runCollectExtendedInfoOperation(sessionUuid, path);
        } catch (Throwable th) {
            throw new ItemRecoveryManagementException(th);
        }
    }

    private void validatePath(String path) {
        assertNotEmpty(path, "common.error.empty.value", "path");
    }

    private String runCollectExtendedInfoOperation(String sessionUuid, String path) throws ItemRecoveryServiceException {
        return office365CollectExtendedInfoOperation.run(sessionUuid, path);
    }

    /**
     * Fetches the stored Result of an extended-info operation and converts its info to a DTO
     * through ItemDtoFactory. A missing result and a result of another type are both errors;
     * because they are thrown inside the try, they reach the caller wrapped in a second
     * ItemRecoveryManagementException.
     */
    @Override
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId)
            throws ItemRecoveryManagementException {
        // Validation
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            // Get operation result
            Result result = getOperationResult(sessionUuid, operationId);
            if (isNull(result)) {
                throw new ItemRecoveryManagementException(Lang.get("services.olr.empty.operation.result"));
            }
            // The type check guards the cast below, so the id of any other kind of operation fails
            // with a localized message instead of ClassCastException.
            if (!(result instanceof OlrCollectExtendedInfoResult)) {
                throw new ItemRecoveryManagementException(Lang.get("services.olr.wrong.operation.result.type"));
            }
            // Extended info DTO
            OlrExtendedInfoDto infoDto = itemDtoFactory.createExtendedInfo(((OlrCollectExtendedInfoResult) result).getInfo());
            // Return extended info DTO
            return new OlrGetExtendedInfoResultDto(infoDto);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Same lookup as getOperationState but returns the raw Result; null when the operation is
     * absent or its getResult returns null.
     */
    private Result getOperationResult(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        Result operationResult = null;
        // get operation by id
        ItemRecoveryOperation itemRecoveryOperation = getItemRecoveryOperation(sessionUuid, operationId);
        if (Objects.nonNull(itemRecoveryOperation)) {
            try {
                operationResult = itemRecoveryOperation.getResult();
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return operationResult;
    }

    private String runListOperation(ListPathRequest listPathRequest) throws ItemRecoveryServiceException {
        return office365ListOperation.run(listPathRequest);

    }

    /**
     * Starts a search and returns its operation id without waiting for the search to finish.
     */
    @Override
    public String search(SearchRequest searchRequest) throws ItemRecoveryManagementException {
        // Validation
        validateSearchRequest(searchRequest);
        String operationId;
        try {
            TypedDataFilter filter = searchRequest.getFilter();
            // Forces the page size into 1..100 by writing back into the caller's filter object: a
            // count of 0, -5 or 250 becomes 100, while 40 stays 40.
            if (filter.getCount() <= 0 || filter.getCount() > 100) {
                filter.setCount(100);
            }
            // Run ON SearchPathRequest
            operationId = runSearchOperation(searchRequest.getSessionUuid(), searchRequest.getPath(), filter);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
        return operationId;
    }

    /**
     * Cancels and drops one operation; the boolean from removeOperation is ignored, so an unknown
     * id or a protected open operation is not reported as an error.
     */
    @Override
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // Validation
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            removeOperation(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * The path is not checked, so a null path reaches the search operation unchanged.
     */
    private void validateSearchRequest(SearchRequest searchRequest) {
        assertNotNull(searchRequest, "common.error.empty.value", "searchRequest");
        assertNotEmpty(searchRequest.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        assertNotNull(searchRequest.getFilter(), "common.error.empty.value", "filter");
    }

    private String runSearchOperation(String sessionUuid, String path, TypedDataFilter typedDataFilter) throws ItemRecoveryServiceException {
        return office365SearchOperation.run(sessionUuid, path, typedDataFilter);
    }

    /**
     * Returns false without any lookup when either id is null; otherwise an unknown session UUID
     * throws inside getOffice365SessionContext and is rewrapped as ItemRecoveryServiceException.
     */
    private boolean removeOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        boolean removed = false;
        if (!isNull(sessionUuid) && !isNull(operationId)) {
            try {
                removed = doRemove(getOffice365SessionContext(sessionUuid), operationId);
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return removed;
    }

    /**
     * The lookup, the checks and the removal all happen in one block under the context's LOCK, so
     * no reader holding the same lock sees the operation half removed.
     */
    private boolean doRemove(Office365SessionContext office365SessionContext, String operationId) {
        synchronized (office365SessionContext.getLOCK()) {
            Map<String, ItemRecoveryOperation> operations = office365SessionContext.getOperations();
            ItemRecoveryOperation op = operations.get(operationId);
            if (isNull(op)) {
                return false;
            }
            Request request = op.getRequest();
            // Open operations are never removed here; such an id returns false and its entry stays
            // in the session map.
            if (request instanceof OlrOpenRequest || request instanceof FlrOpenRequest) {
                return false;
            }
            // The request is flagged to stop before its entry is removed; an operation without a
            // request is simply removed.
            if (nonNull(request)) {
                request.setStop(true);
            }
            // Removes by the operation's own id, the entry that was just found under operationId.
            operations.remove(op.getId());
            return true;
        }
    }

    /**
     * Builds an asynchronous ItemForwardRequest from the client request and returns the id of the
     * started forward operation. The client offset in milliseconds becomes a fixed time zone, e.g.
     * 7200000 gives UTC+02:00, used both for the file name and by the operation.
     */
    @Override
    public String forward(ForwardRequest request) throws ItemRecoveryManagementException {
        // Validation
        validateForwardRequest(request);
        try {
            String resultingFilename = null;
            // Prepare  request
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
            // Only packed forwards get a generated file name: the current time in the client's
            // zone, formatted with the 12-hour timestamp format, fills the localized
            // services.flr.file.name text, which renderFilename then processes with "-"; unpacked
            // forwards leave the name null.
            if (request.isPack()) {
                DateTime nowTz = new DateTime().withZone(clientZone);
                String dateStr = prettyDate(nowTz, LocaleUtils.getTimestampFormat12());
                resultingFilename = renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
            }
            // A missing encoding falls back to DEFAULT before being mapped to the
            // ItemDownloadRequest enum.
            DownloadRequest.ENCODING encoding = Objects.nonNull(request.getEncoding()) ? request.getEncoding() : DownloadRequest.ENCODING.DEFAULT;
            // The cast is needed because the chained setters do not return ItemForwardRequest
            // statically; originPaths receives the same list as paths.
            ItemForwardRequest forwardRequest = (ItemForwardRequest) new ItemForwardRequest().setSessionUuid(request.getSessionUuid())
                    .setBody(request.getBody())
                    .setTo(request.getTo())
                    .setCc(request.getCc())
                    .setPaths(request.getPaths())
                    .setNames(request.getNames())
                    .setResultingFilename(resultingFilename)
                    .setSubject(request.getSubject())
                    .setClientTimeZone(clientZone)
                    .setPack(request.isPack())
                    .setOptions(request.getOptions())
                    .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, encoding))
                    .setOriginPaths(request.getPaths())
                    .setAsync(true);
            // Run ON ForwardRequest
            return runForwardOperation(forwardRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Recipient, subject, names and paths must all be present, while body, cc and options may be
     * missing.
     */
    private void validateForwardRequest(ForwardRequest forwardRequest) {
        assertNotNull(forwardRequest, "common.error.empty.value", "request");
        assertNotEmpty(forwardRequest.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        assertNotEmpty(forwardRequest.getTo(), "common.error.empty.value", "request.to");
        assertNotEmpty(forwardRequest.getSubject(), "common.error.empty.value", "request.subject");
        assertNotEmpty(forwardRequest.getNames(), "common.error.empty.value", "request.names");
        assertNotEmpty(forwardRequest.getPaths(), "common.error.empty.value", "request.paths");
    }

    private String runForwardOperation(ItemForwardRequest forwardRequest) throws ItemRecoveryServiceException {
        return office365ForwardOperation.run(forwardRequest);
    }

    /**
     * Creates the output file and its stream, runs the download operation with that stream, and
     * returns the file once the operation's run call returns. Only Exception is caught here, so an
     * Error escapes unwrapped, unlike the other public methods that catch Throwable.
     */
    @Override
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        // Validation
        validateDownloadRequest(downloadRequest);
        try {
            // Prepare  file
            File outputFile =
                    DownloadUtils.getOutputFile(downloadRequest.getFileName(), downloadRequest.getClientTimeOffsetToUtc(), LocaleUtils.getTimestampFormat12(),
                            "services.flr.file.name");
            OutputStream stream =
                    DownloadUtils.createOutputStream(outputFile, downloadRequest.getFileName(), downloadRequest.getClientTimeOffsetToUtc(), LocaleUtils.getTimestampFormat12(),
                            "services.flr.file.name");
            DownloadRequest.ENCODING encoding =
                    downloadRequest.getEncoding() != null ? downloadRequest.getEncoding() : DownloadRequest.ENCODING.DEFAULT;
            // A caller on the local host is recorded by this machine's host name, so the request
            // carries that name rather than a loopback address.
            String callerAddress = CallContext.getCallMetadata().getCallerAddress();
            if (NetUtils.isLocalHost(callerAddress)) {
                callerAddress = NetUtils.getHostname();
            }
            ItemDownloadRequest itemDownloadRequest =
                    new ItemDownloadRequest().setPack(downloadRequest.isPack()).setStream(stream)
                            .setPaths(downloadRequest.getPaths()).setUuid(downloadRequest.getSessionUuid())
                            .setClientTimeZone(DateTimeZone.forOffsetMillis(downloadRequest.getClientTimeOffsetToUtc()))
                            .setOptions(downloadRequest.getOptions())
                            .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, encoding))
                            .setOriginPaths(downloadRequest.getPaths())
                            .setHostname(callerAddress);
            // Run ON DownloadRequest
            runDownloadOperation(itemDownloadRequest);
            return outputFile;
        } catch (Exception e) {
            throw new ItemRecoveryManagementException(e);
        }
    }

    private void validateDownloadRequest(DownloadRequest downloadRequest) {
        assertNotNull(downloadRequest, "common.error.empty.value", "request");
        assertNotEmpty(downloadRequest.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        assertNotEmpty(downloadRequest.getPaths(), "common.error.empty.value", "request.paths");
        // The offset is required because it is turned into the client time zone for the download
        // request.
        assertNotNull(downloadRequest.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");
    }

    private void runDownloadOperation(ItemDownloadRequest itemDownloadRequest) throws ItemRecoveryServiceException {
        office365DownloadOperation.run(itemDownloadRequest);
    }

    /**
     * Closing is asynchronous and force is passed through unchanged; this method returns when
     * runCloseOperation returns.
     */
    @Override
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException {
        validateSessionUuid(sessionUuid);
        try {
            // Create request
            CloseRequest closeRequest = (CloseRequest) new CloseRequest().setSessionUuid(sessionUuid).setForce(force).setAsync(true);
            // Run ON CloseRequest
            runCloseOperation(closeRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Neither validates nor wraps: the request goes straight to the recovery operation, whose
     * ItemRecoveryManagementException propagates as it is.
     */
    @Override
    public void recover(Office365RecoveryRequest office365RecoveryRequest) throws ItemRecoveryManagementException {
        // Run ON office365RecoveryRequest
        runRecoveryOperation(office365RecoveryRequest);
    }

    private void runRecoveryOperation(Office365RecoveryRequest office365RecoveryRequest) throws ItemRecoveryManagementException {
        office365RecoveryOperation.run(office365RecoveryRequest);
    }

    private void runCloseOperation(CloseRequest closeRequest) throws ItemRecoveryServiceException {
        office365SessionCloseOperation.run(closeRequest);
    }

    /**
     * Lists only the current user's Office 365 sessions; contexts of other types stored under the
     * same key are skipped. Age is whole seconds from the context's start date to now, so a
     * session started 90 seconds ago reports 90.
     */
    @Override
    public List<SessionInfo> listSessions() {
        List<SessionInfo> sessionInfoList = new ArrayList<>();
        List<Object> contexts =
                ephemeralDataService.getAllForUser("ITEM_RECOVERY_SERVICE", BasicAccountInfo.create().getUserId());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (Object context : contexts) {
            if (context instanceof Office365SessionContext) {
                Office365SessionContext office365Context = (Office365SessionContext) context;
                sessionInfoList
                        .add(new SessionInfo(office365Context.getUuid(), SessionInfo.TYPE.OFFICE_365, office365Context.getSpUuid(),
                                Seconds.secondsBetween(office365Context.getStartDate(), now).getSeconds(),
                                null));
            }
        }
        return sessionInfoList;
    }

    /**
     * Read-only transaction, since it only loads savepoint, step and discovery data. The savepoint
     * path wins when it yields a discovery item id; otherwise the GUID is looked up per app type,
     * and an empty string is returned when nothing matches.
     */
    @Override
    @Transactional(readOnly = true)
    public String getOffice365DiVidByGuid(Long savepointId, String guid, ApiConstants.RECOVERY_APP_TYPE appType) throws ItemRecoveryManagementException {
        try {
            // Try to resolve the discovery item from savepoint metadata
            Long discoveryItemId = resolveDiscoveryItemIdFromSavepoint(savepointId, appType);
            if (discoveryItemId != null) {
                return InventoryTypeService.toVid(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, discoveryItemId);
            }

            // Fallback: resolution by guid
            String office365Vid = "";
            switch (appType) {
                case EXCHANGE: {
                    ExchangeMailbox exchangeMailbox = exchangeMailboxService.getMailboxByGuid(guid);
                    if (exchangeMailbox != null) {
                        Office365DiscoveryItem di = exchangeMailbox.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    return office365Vid;
                }
                // Uses the same mailbox lookup as EXCHANGE but rejects mailboxes whose owner type
                // is USER, so a user mailbox GUID yields no group vid.
                case O365_GROUP: {
                    ExchangeMailbox groupMailbox = exchangeMailboxService.getMailboxByGuid(guid);
                    if (groupMailbox != null && !groupMailbox.getOwnerType().equals(Office365Constants.OWNER_TYPE.USER)) {
                        Office365DiscoveryItem di = groupMailbox.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    return office365Vid;
                }
                case O365_TEAMS: {
                    Team team = teamService.getByGuid(guid);
                    if (team != null) {
                        Office365DiscoveryItem di = team.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    return office365Vid;
                }
                case ONE_DRIVE: {
                    OneDrive oneDrive = oneDriveService.getByGuid(guid);
                    if (oneDrive != null) {
                        Office365DiscoveryItem di = oneDrive.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    return office365Vid;
                }
                // SharePoint sources are found by site id, which arrives in the guid argument.
                case SHARE_POINT: {
                    SharePoint sharePoint = sharePointService.getBySiteId(guid);
                    if (sharePoint != null) {
                        Office365DiscoveryItem di = sharePoint.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    return office365Vid;
                }
                // Any other app type is unsupported; the exception is wrapped like every other
                // failure in this method.
                default:
                    throw new FeatureNotSupportedException("Feature not supported type: " + appType);
            }
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Resolve discovery item ID from savepoint metadata by matching sourceVid against app type.
     * Returns null if savepoint is not found, has no sourceVid, or cannot be resolved.
     */
    private Long resolveDiscoveryItemIdFromSavepoint(Long savepointId, ApiConstants.RECOVERY_APP_TYPE appType)
            throws Office365DiscoveryServiceException, SavepointServiceException {
        JobExecutionStep jes = findJesBySavepointId(savepointId);
        if (jes == null || jes.getSourceVid() == null) {
            return null;
        }
        String sourceVid = jes.getSourceVid();

        // EXCHANGE and O365_GROUP both expect a mailbox source vid, so both use the mailbox prefix
        // and the mailbox lookup.
        switch (appType) {
            case EXCHANGE:
            case O365_GROUP: {
                Long mailboxId = extractIdFromVid(sourceVid, Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX.getValue() + "-");
                // A source vid of another type, e.g. a team vid under EXCHANGE, yields no id, so
                // this returns null and the caller falls back to the GUID lookup.
                if (mailboxId == null) return null;
                return exchangeMailboxService.detectSourceAccountByMailboxId(mailboxId);
            }
            case O365_TEAMS: {
                Long teamId = extractIdFromVid(sourceVid, Office365Constants.TYPE.OFFICE365_TEAM.getValue() + "-");
                if (teamId == null) return null;
                return teamService.detectSourceAccountByTeamId(teamId);
            }
            case ONE_DRIVE: {
                Long oneDriveId = extractIdFromVid(sourceVid, Office365Constants.TYPE.OFFICE365_ONE_DRIVE.getValue() + "-");
                if (oneDriveId == null) return null;
                return oneDriveService.detectSourceAccountByOneDriveId(oneDriveId);
            }
            case SHARE_POINT: {
                Long sharePointId = extractIdFromVid(sourceVid, Office365Constants.TYPE.OFFICE365_SHARE_POINT.getValue() + "-");
                if (sharePointId == null) return null;
                return sharePointService.detectSourceAccountBySharePointId(sharePointId);
            }
            // Other app types return null here and then fail with FeatureNotSupportedException in
            // the caller's fallback switch.
            default:
                return null;
        }
    }

    /**
     * Walks from savepoint to its job execution step; a null id, a missing savepoint or a
     * savepoint without a step id all give null.
     */
    private JobExecutionStep findJesBySavepointId(Long savepointId) throws SavepointServiceException {
        if (savepointId == null) return null;
        Savepoint sp = savepointService.getById(savepointId);
        if (sp != null && sp.getJobExecutionStepId() != null) {
            return gr.get(JobExecutionStep.class, sp.getJobExecutionStepId());
        }
        return null;
    }

    /**
     * Returns the numeric tail after prefix, or null when vid is null, lacks the prefix, or the
     * tail is not all ASCII digits. With prefix P + "-", "P-42" gives 42 while "P-4a" and "P-"
     * give null. A tail beyond Long's range passes the digit check, and Long.parseLong then throws
     * NumberFormatException.
     */
    private Long extractIdFromVid(String vid, String prefix) {
        if (vid != null && vid.startsWith(prefix)) {
            String s = vid.substring(prefix.length());
            if (!s.matches("\\d+")) {
                return null;
            }
            return Long.parseLong(s);
        }
        return null;
    }
}
