package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;

import org.springframework.stereotype.Service;

/** Runs work as the system account of the tenant an account belongs to (the master tenant without an account). */
@Service
public class RunAsService {
	public void runAsNoException(Runnable work, AccountInfo accountInfo) {
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				work.run();
				return null;
			}
		}.runAsSystemNoException(accountInfo == null ? null : accountInfo.getTenantIdentifier());
	}
}
