/*
 * Registry of running operations by id, so one thread can request a stop that the operation's own
 * thread then observes.
 */
package com.company.product.services.util.operation;

import com.company.product.services.util.operation.model.Operation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class OperationService {
    private final Map<String, Operation> operations = new ConcurrentHashMap<>();

    public Operation register(String id) {
        // computeIfAbsent makes registration idempotent: a repeated id returns the existing
        // Operation, stop flag included.
        return operations.computeIfAbsent(id, Operation::new);
    }

    public void stop(String id) {
        Operation operation = operations.get(id);
        if (operation != null) {
            operation.stop();
        }
    }

    public void unregister(Operation operation) {
        if (operation != null) {
            operations.remove(operation.getId(), operation);
        }
    }
}
