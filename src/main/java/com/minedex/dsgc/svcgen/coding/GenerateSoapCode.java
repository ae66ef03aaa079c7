/*
 * Declares GenerateSoapCode as a class with no fields or methods.
 */
package com.minedex.dsgc.svcgen.coding;

public class GenerateSoapCode {

}
