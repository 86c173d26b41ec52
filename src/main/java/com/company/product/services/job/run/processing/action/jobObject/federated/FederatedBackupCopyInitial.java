/*
 * Decides whether a job object's backup copy or tape restore involves a federated repository,
 * checks the licence the target needs, and records that decision for the run. run() resolves the
 * source backup object, its repository and the target storage from the request context, skips when
 * neither side is federated, and fails when the licence check fails. Otherwise it stores a
 * FederatedBackupCopyState in the run context, but only the first time, so the context's state
 * decides whether a repeated call succeeds or skips. Every exception becomes a failed response
 * that cannot be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError342;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.RepositoryNotLicensedAlarm;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Initial action for those 3 scenarios:
 * - Backup Copy from Federated repository (iterating through bucket representing federated repositories   to its assigned external repositories)
 * - Backup Copy to Federated repository (iterating through external repositories to bucket representing federated repository)
 * - Restore Infra objects from tape to Federated repository (iterating through external repositories to bucket representing federated repository)
 */
@Component(FederatedBackupCopyInitial.BEAN_NAME)
@Scope("prototype")
public class FederatedBackupCopyInitial extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {

  public static final String BEAN_NAME = "FederatedBackupCopyInitial";
  /**
   * Only these job types pass assertSupportedJob; whatever it throws for other types reaches the
   * catch block and ends as a failure that cannot be retried.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY,
      Job.TYPE.RECOVERY_VMS_FROM_TAPE,
      Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

  /**
   * Used for the FEDERATED permission check and for the extra local-repository check on AMAZON_EBS
   * targets.
   */
  @Autowired
  private LicensingService licensingService;
  @Autowired
  private BrandingResolver brandingResolver;
  /**
   * Its repository licence flag is compared with Boolean.TRUE, so a null answer counts as
   * unlicensed.
   */
  @Autowired
  private BackupService backupService;

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      SourceObject so = gr.reattach(request.getContext().getSourceObject());
      // sourceBo is null when the source backup object no longer exists; sourceBr is then null and
      // the source counts as non-federated.
      BackupObject sourceBo = InventoryUtils.get(gr, so.getSourceVid());
      final BackupRepository sourceBr =
          sourceBo != null && sourceBo.getRepository() != null ? gr.reattach(sourceBo.getRepository()) : null;
      // A target only counts as federated when it is a BackupRepository; any other StorageType
      // gives false.
      StorageType targetStorage = InventoryUtils.get(gr, so.getTargetStorageVid());

      boolean isSourceFederatedRepository = sourceBr != null && sourceBr.isFederatedRepository();
      boolean isTargetFederatedRepository = targetStorage instanceof BackupRepository
          && ((BackupRepository) targetStorage).isFederatedRepository();

      // A missing source backup object together with a non-repository target also ends here.
      if (!isSourceFederatedRepository && !isTargetFederatedRepository) {
        //if both source and target are non federated repositories action should never be executed
        return RunJobObjectActionResponse.skipped();
      }

      // The order matters: a target of type FEDERATED is checked only against the federated
      // licence property, and every other federated target falls through to isStorageLicensed in
      // the else-if.
      if (isTargetFederatedRepository && requiresFederatedLicense((BackupRepository) targetStorage)) {
        //if target is federated repository of type FEDERATED - check license
        if (!licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, false)) {
          //if license check fails, wrap up job and do not proceed
          alerter.alarmError(EventConstants.SOURCE.JOB,
              new EventError342(job, sourceBo, (BackupRepository) targetStorage, describe(job), brandingResolver));
          return RunJobObjectActionResponse.failed();
        }
      } else if (isTargetFederatedRepository && !isStorageLicensed((BackupRepository) targetStorage)) {
        if (sourceBo == null) {
          //in case source bo has been deleted public cloud is not licensed anymore
          //it can be wrongly detected as "not licensed"
          return RunJobObjectActionResponse
              .failed()
              .setReason(Lang.toKey("services.inventory.cannot.find", so.getSourceVid()))
              .setCanRetry(false);
        }
        //if license check fails, wrap up job and do not proceed
        alerter.alarmError(EventConstants.SOURCE.JOB,
            new RepositoryNotLicensedAlarm(job, sourceBo, (BackupRepository) targetStorage, describe(job), brandingResolver));

        // Unlike the FEDERATED branch, this failure is explicitly marked as not retryable.
        return RunJobObjectActionResponse
            .failed()
            .setCanRetry(false);
      }

      // The state is added at most once per run context; a second call finds it and returns
      // skipped, and the flags from the first call stay in place.
      FederatedBackupCopyState previousState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
      if (previousState != null) {
        return RunJobObjectActionResponse.skipped();
      }

      // Both flags are recorded for later reads from the context, and the selected repository id
      // history starts as an empty, mutable list.
      jobObjectRunContext.addActionState(
          new FederatedBackupCopyState()
              .setSourceFederatedRepository(isSourceFederatedRepository)
              .setTargetFederatedRepository(isTargetFederatedRepository)
              .setSelectedRepositoryIdHistory(new ArrayList<>()));

      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      // This includes failures from assertSupportedJob and from the inventory lookups; the error
      // is alerted and the throwable is carried in the failed response.
      alerter.error(t);
      return RunJobObjectActionResponse
          .failed(t)
          .setCanRetry(false);
    }
  }

  @Override
  public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
    // No post-run work is done for this action.
    return RunJobObjectActionResponse.skipRun();
  }

  /**
   * Pure type check; FEDERATED targets go through the licensing property check in run() and not
   * through isStorageLicensed.
   */
  static boolean requiresFederatedLicense(BackupRepository target) {
    return target.getType() == BackupRepository.TYPE.FEDERATED;
  }

  boolean isStorageLicensed(BackupRepository target) {
    // Example: checkRepositoryLicense returns null, so Boolean.TRUE.equals(null) is false and the
    // target is treated as unlicensed.
    if (!Boolean.TRUE.equals(backupService.checkRepositoryLicense(target))) {
      return false;
    }
    // Example: a licensed AMAZON_EBS target is accepted only if BACKUP_REPOSITORY_ALLOW_LOCAL is
    // also allowed; a licensed target of any other type is accepted at once.
    return target.getType() != BackupRepository.TYPE.AMAZON_EBS
        || licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL, true);
  }

}
