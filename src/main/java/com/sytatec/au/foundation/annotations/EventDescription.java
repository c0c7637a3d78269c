/*
 * Source-only field annotation listing the payload classes an event carries; it is discarded at
 * compile time.
 */
package com.sytatec.au.foundation.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface EventDescription {
	public Class<?>[] payload() default {}; 
}
