package com.company.product.services.job.run.processing.action.jobObject.federated;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/** Recorded by FederatedBackupCopyInitial: which side is federated and the repositories chosen so far. */
@Data
@Accessors(chain = true)
public class FederatedBackupCopyState {
	private boolean sourceFederatedRepository;
	private boolean targetFederatedRepository;
	private List<Long> selectedRepositoryIdHistory;
}
