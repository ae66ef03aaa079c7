/*
 * Looks up a function's metadata through the SAP client and registers its parameters on the
 * RFCMethod: import, export, changing and table lists, in that order. For each parameter it walks
 * the nested fields and registers every structure or table type it meets. The method thus ends up
 * holding both its parameters and the complex types they refer to.
 */
package com.minedex.dsgc.osb.rfc;

import com.minedex.dsgc.sap.SapClient;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;

/**
 * Fills an RFCMethod from the function's interface in the SAP repository: its import, export,
 * changing and table parameters, and the complex types of their structures and tables.
 */
public class RFCMethodBuilder {
	private SapClient sapClient;

	public RFCMethodBuilder(SapClient sapClient) {
		this.sapClient = sapClient;
	}

	public void buildParams(RFCMethod rfm) throws Exception {
		JCoFunction rfc = sapClient.getFunction(rfm.getFunction());
		// A function that is not found stops the build before any parameter is added.
		if (rfc == null) {
			throw new Exception("RFC " + rfm.getFunction() + " not found in the SAP system");
		}
		addParams(rfm, rfc.getImportParameterList(), "I");
		addParams(rfm, rfc.getExportParameterList(), "O");
		addParams(rfm, rfc.getChangingParameterList(), "C");
		addParams(rfm, rfc.getTableParameterList(), "T");
	}

	private void addParams(RFCMethod rfm, JCoParameterList parList, String parmType) {
		// A function without a given list yields null here, and that list is skipped.
		if (parList == null) {
			return;
		}
		JCoListMetaData md = parList.getListMetaData();
		for (int i = 0; i < md.getFieldCount(); i++) {
			// Top-level parameters start at level 1, so their fields are at level 2.
			RFCParameter p = new RFCParameter(md, i, parmType, 1);
			rfm.addChild(p);
			addTypes(rfm, p);
		}
	}

	private void addTypes(RFCMethod rfm, JcoElement elm) {
		// Elementary fields have no type name and end the recursion. A type met twice is passed to
		// addType again, and RFCMethod decides how to keep duplicates.
		if (elm.getTypeName() != null) {
			rfm.addType(elm.getTypeName(), elm);
			for (JcoElement field : elm.getFields()) {
				addTypes(rfm, field);
			}
		}
	}
}
