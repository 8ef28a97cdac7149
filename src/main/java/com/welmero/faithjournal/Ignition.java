/*
 * Defines one shared constant, the schema namespace string XMLNS.
 */
package com.welmero.faithjournal;

public interface Ignition {
    public static final String XMLNS = "http://github.com/ignition/schema";
}
