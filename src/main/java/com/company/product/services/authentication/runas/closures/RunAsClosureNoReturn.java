/*
 * Adapts a void execute to RunAsClosure and runs it as the master system account; exceptions are
 * logged there, not thrown.
 */
package com.company.product.services.authentication.runas.closures;

/** RunAsClosure for work that returns nothing. */
public abstract class RunAsClosureNoReturn {
	public abstract void execute() throws Exception;

	public void runAsMasterSystemNoException() {
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				RunAsClosureNoReturn.this.execute();
				return null;
			}
		}.runAsMasterSystemNoException();
	}
}
