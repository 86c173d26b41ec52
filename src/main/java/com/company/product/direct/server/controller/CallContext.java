/*
 * Holds metadata for the call being served, kept separately for each thread.
 */
package com.company.product.direct.server.controller;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.net.InetAddress;

public class CallContext {
    private static final ThreadLocal<CallMetadata> METADATA =
            ThreadLocal.withInitial(() -> new CallMetadata(InetAddress.getLoopbackAddress().getHostAddress()));

    public static CallMetadata getCallMetadata() {
        return METADATA.get();
    }

    @Getter
    @AllArgsConstructor
    public static class CallMetadata {
        private final String callerAddress;
    }
}
