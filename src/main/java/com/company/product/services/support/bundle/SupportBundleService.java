/*
 * Persists changes to support bundles through GenericResolver. Each public mutator passes a lambda
 * to update, which applies it inside a write to the reattached instance and, when that is a
 * different object, to the caller's instance too, so the caller's copy matches what was stored.
 */
package com.company.product.services.support.bundle;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportBundleService {
    @Autowired
    private GenericResolver gr;

    private void update(SupportBundle sb, Consumer<SupportBundle> change) throws SupportBundleServiceException {
        try {
            gr.write(() -> {
                // The identity check below covers both outcomes: reattach returning the same
                // instance or another one.
                SupportBundle managed = gr.reattach(sb);
                change.accept(managed);
                if (managed != sb) {
                    change.accept(sb);
                }
            });
        } catch (Exception e) {
            // Any failure of the write is wrapped, including runtime exceptions.
            throw new SupportBundleServiceException(e);
        }
    }

    public void updateState(SupportBundle sb, SupportBundle.STATE state) throws SupportBundleServiceException {
        update(sb, b -> b.setState(state));
    }

    public void addError(SupportBundle sb, SupportBundleError.TYPE type, String message) throws SupportBundleServiceException {
        update(sb, b -> b.getErrors().add(new SupportBundleError(type, message)));
    }

    public void updateTargetFile(SupportBundle sb, String filename, long size) throws SupportBundleServiceException {
        update(sb, b -> {
            b.setFilename(filename);
            b.setSize(size);
            // Recording the target file also marks the bundle READY.
            b.setState(SupportBundle.STATE.READY);
        });
    }

    public void setDisconnectedRemoteTenantUuids(SupportBundle sb, Set<String> uuids) throws SupportBundleServiceException {
        update(sb, b -> {
            // Replaces the whole set rather than merging into it.
            b.getDisconnectedRemoteTenantUuids().clear();
            b.getDisconnectedRemoteTenantUuids().addAll(uuids);
        });
    }

    public SupportBundle getSecondToLastSupportBundle() {
        List<SupportBundle> bundles = gr.getAll(SupportBundle.class);
        // Bundles without a file are dropped and the rest sorted newest first by creation time, so
        // index 1 is the second newest; fewer than two gives null.
        bundles.removeIf(b -> b.getFilename() == null);
        bundles.sort(Comparator.comparingLong(SupportBundle::getCreated).reversed());
        return bundles.size() < 2 ? null : bundles.get(1);
    }
}
