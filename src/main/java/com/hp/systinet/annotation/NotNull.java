package com.hp.systinet.annotation;

import java.lang.annotation.Documented;

/**
 * Documents that an element is never null.
 */
@Documented
public @interface NotNull {
}
