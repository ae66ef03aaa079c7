/*
 * Declares an empty public class in this package, with no members.
 */
package com.minedex.dsgc.svcgen.tmpl.impl.osb;

public class DBInsertServCodeTmpl {
}
