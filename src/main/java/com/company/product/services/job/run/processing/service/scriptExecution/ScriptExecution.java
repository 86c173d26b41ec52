/*
 * Contract for starting a program at a path inside a guest, using a credential, an argument string
 * and a stop listener. Implementations may throw any exception.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;

public interface ScriptExecution {
	Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener)
	throws Exception;
}
