/*
 * Supplies name resolvers; each getResolver call returns a new FilesystemObjectNameResolverImpl,
 * and nothing is cached.
 */
package com.company.product.services.flr.core;

import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;

import org.springframework.stereotype.Service;

@Service
public class ItemRecoveryResolverService {

    public FilesystemObjectNameResolverImpl getResolver() {
        return new FilesystemObjectNameResolverImpl();
    }
}
