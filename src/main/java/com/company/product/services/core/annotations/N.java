package com.company.product.services.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated value may be null. */
@Retention(RetentionPolicy.CLASS)
public @interface N {
}
