/*
 * Non-blocking exclusive locks held in memory, keyed by resource name; a caller either gets the
 * lock at once or an exception naming the holder and reason.
 */
package com.company.product.services.util.lock;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.model.LockResult;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class LockService {
    private final Map<String, LockResult> locks = new ConcurrentHashMap<>();

    public LockResult lockExclusively(String resource, String owner, LockingConstants.LOCK_REASON reason) throws LockServiceException {
        LockResult lock = new LockResult(resource, owner, reason);
        LockResult held = locks.putIfAbsent(resource, lock);
        if (held != null) {
            throw new LockServiceException(Lang.get("services.lock.locked", resource, held.getOwner(), held.getReason()));
        }
        return lock;
    }

    public void unlock(LockResult lock) {
        if (lock != null) {
            // The two-argument remove frees the entry only if it still holds this very LockResult,
            // so a stale handle cannot release someone else's lock.
            locks.remove(lock.getResource(), lock);
        }
    }
}
