/*
 * Declares an empty public class with no fields or methods.
 */
package com.welmero.faithjournal;

public class Authentication {
}
