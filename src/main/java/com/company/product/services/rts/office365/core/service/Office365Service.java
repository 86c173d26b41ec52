/*
 * Declares the contract for Office 365 item-recovery sessions: a session is created, queried and
 * closed by its uuid, and work inside it is tracked by operation id. Every method except
 * listSessions reports failure with the checked ItemRecoveryManagementException, so callers must
 * handle it.
 */
package com.company.product.services.rts.office365.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.rts.util.SessionInfo;

import java.io.File;
import java.util.List;

public interface Office365Service {
    /**
     * Starts a new session; the other per-session methods take a session uuid, so callers need one
     * before calling them.
     */
    FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * Takes the same session uuid and operation id pair as getOperationStatus.
     */
    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * start and limit are boxed Integers, so an implementation may receive null for either, as
     * well as for the filter and mode.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                        ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws ItemRecoveryManagementException;

    String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException;

    /**
     * Takes an operation id alongside the session uuid, like getListResult and getOperationStatus.
     */
    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String search(SearchRequest searchRequest) throws ItemRecoveryManagementException;

    void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String forward(ForwardRequest request) throws ItemRecoveryManagementException;

    File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;

    /**
     * The force flag is passed through as given; the interface leaves its effect to the
     * implementation.
     */
    void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException;

    void recover(Office365RecoveryRequest office365RecoveryRequest) throws ItemRecoveryManagementException;

    /**
     * The only method declared without a checked exception.
     */
    List<SessionInfo> listSessions();

    /**
     * Looks up by savepoint id, guid and app type; savepointId is a boxed Long and may be null.
     */
    String getOffice365DiVidByGuid(Long savepointId, String guid, ApiConstants.RECOVERY_APP_TYPE appType) throws ItemRecoveryManagementException;
}
