package com.company.product.api.plugin.features.itemrestore.call.util;

public class FilesystemObjectNameResolver {
}
