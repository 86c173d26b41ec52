/*
 * Reasons recorded with an exclusive lock and shown to whoever is refused it.
 */
package com.company.product.services.util.lock;

public class LockingConstants {
    public enum LOCK_REASON { CREATE, REMOVE }
}
