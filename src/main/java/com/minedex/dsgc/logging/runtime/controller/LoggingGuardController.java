/*
 * Declares an empty public class with no fields or methods.
 */
package com.minedex.dsgc.logging.runtime.controller;

public class LoggingGuardController {
}
