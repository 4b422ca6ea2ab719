package com.hp.systinet.annotation;

import java.lang.annotation.Documented;

/**
 * Documents that an element may be null.
 */
@Documented
public @interface Nullable {
}
