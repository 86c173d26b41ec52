/*
 * Returns the last segment of a slash path after dropping one trailing slash, so "/a/b/" gives "b"
 * and "/" stays "/".
 */
package com.company.product.services.rts.rts.core;

public class FilesystemObjectNameResolverImpl {

    public String getName(String path) {
        String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return "/".equals(trimmed) ? trimmed : trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
