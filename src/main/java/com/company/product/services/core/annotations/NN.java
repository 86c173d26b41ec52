package com.company.product.services.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated value is never null. */
@Retention(RetentionPolicy.CLASS)
public @interface NN {
}
