/*
 * The app's own small shim of the Capacitor plugin API, not the Capacitor library (see Bridge).
 */
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method the host may call; a marker only. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
