package com.minedex.dsgc.osb.rfc;

import com.sap.conn.jco.JCoListMetaData;

/**
 * A parameter of an RFC. parmType is I (import), O (export), C (changing) or T (tables); the icon
 * type says on which side of the call it stands: 0 request, 1 response, 2 both (changing, tables).
 */
public class RFCParameter extends JcoElement {
	private int iconType;

	public RFCParameter(JCoListMetaData md, int idx, String parmType, int level) {
		super(md, idx, level);
		// Only parameters read optional; their nested fields do not.
		this.optional = md.isOptional(idx);
		this.iconType = "I".equals(parmType) ? 0 : "O".equals(parmType) ? 1 : 2;
	}

	public int getIconType() {
		return iconType;
	}
}
