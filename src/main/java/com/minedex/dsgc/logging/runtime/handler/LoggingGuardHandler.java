/*
 * Declares an empty class with no fields or methods.
 */
package com.minedex.dsgc.logging.runtime.handler;

public class LoggingGuardHandler {

}
