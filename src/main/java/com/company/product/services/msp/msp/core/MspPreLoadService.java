/*
 * Contract for fetching data of a caller-chosen type from a named service method on behalf of a
 * tenant.
 */
package com.company.product.services.msp.msp.core;

public interface MspPreLoadService {
    <T> T getDataFrom(String serviceName, String methodName, String tenantUuid, Object session, Object request, Object callback) throws Exception;
}
