/*
 * Stands in for the transporters (data movers on other machines) that recover a backed-up VM into the vCenter behind the
 * target VDC of a vCloud recovery job: the VM, named after the backup object, is registered in that vCenter of
 * InMemoryVcloudDirector, and its new MOR is recorded under the source vid for the import into the vApp that follows.
 */
package com.company.product.services.transporter.core;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.libs.vcloud.service.InMemoryVcloudDirector;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component(TransporterVmRecovery.BEAN_NAME)
public class TransporterVmRecovery extends AbstractJobObjectAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "TransporterVmRecovery";
	private static final AtomicLong MOREFS = new AtomicLong(1000);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext context = request.getContext();
			SourceObject sourceObject = gr.reattach(context.getSourceObject());
			BackupObject backup = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			VirtualDatacenter vdc = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
			VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());
			String moref = "vm-" + MOREFS.incrementAndGet();
			InMemoryVcloudDirector.addVcenterVm(vc.getVcloudUuid(), moref, backup.getName());
			context.getParentContext().getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap().put(sourceObject.getSourceVid(), moref);
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t);
		}
	}
}
