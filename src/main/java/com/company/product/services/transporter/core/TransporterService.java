/*
 * Collects files from transporters, either their logs or their repository metadata, each returned
 * paired with its transporter's name; both calls take the same request type.
 */
package com.company.product.services.transporter.core;

import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;

public interface TransporterService {
    CollectTransporterFilesResponse collectTransporterLogs(CollectTransporterFilesRequest request) throws Exception;

    CollectTransporterFilesResponse collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws Exception;
}
