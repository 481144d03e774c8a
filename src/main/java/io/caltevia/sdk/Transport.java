/*
 * Declares an empty public class with no fields or methods.
 */
package io.caltevia.sdk;

public class Transport {}
