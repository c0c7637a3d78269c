package com.sytatec.au.foundation.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that this method will only work if the provided permission has been
 * granted.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface UsesPermission {
	/**
	 * Required permission name; with SOURCE retention only source tools can read it, not runtime
	 * code.
	 */
	public String permission();
}
