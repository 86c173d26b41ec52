/*
 * 1 megabyte gives 1048576 bytes, 1024 multiplied twice.
 */
package com.company.product.utils;

public class ConversionUtils {
    public static long toBytes(long megabytes) {
        return megabytes * 1024L * 1024L;
    }
}
