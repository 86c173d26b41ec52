/*
 * Base request with chained setters; stop is volatile, so a flag set on one thread is seen by
 * another.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Request {
    private volatile boolean stop;
    private boolean async;
}
