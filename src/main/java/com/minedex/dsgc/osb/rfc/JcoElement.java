package com.minedex.dsgc.osb.rfc;

import com.minedex.dsgc.osb.rfc.utils.StrUtil;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a JCo parameter list or structure, and its XSD. A structure holds its fields; a
 * table holds one repeated element "item" of its line type, which holds the line's fields. The XSD
 * type of a structure is named after its dictionary structure, that of a table TABLE_OF_LINETYPE;
 * an elementary field gets an inline simple type.
 */
public class JcoElement {
	protected String name;
	protected int type;
	protected int length;
	protected int decimals;
	/**
	 * Only RFCParameter sets this; fields inside structures and tables keep false.
	 */
	protected boolean optional;
	/** nesting level: parameters are 1, the fields of their structures 2, and so on */
	protected int level;
	/**
	 * This is true only for a table's "item" element.
	 */
	private boolean repeated;
	private String recordName;
	/**
	 * The list is empty for elementary fields.
	 */
	private List<JcoElement> fields = new ArrayList<>();

	public JcoElement(JCoMetaData md, int idx, int level) {
		this.name = md.getName(idx);
		this.type = md.getType(idx);
		this.length = md.getLength(idx);
		this.decimals = md.getDecimals(idx);
		this.level = level;
		// A table at level 1 gets its item at level 2, and the line's fields at level 3.
		if (type == JCoMetaData.TYPE_TABLE) {
			// The table keeps its line type here, while its item gets the same name through
			// readRecord. For line type ZLINE, the table's type is TABLE_OF_ZLINE and the item's
			// type is ZLINE.
			recordName = md.getRecordMetaData(idx).getName();
			fields.add(new JcoElement("item", md.getRecordMetaData(idx), level + 1));
		} else if (type == JCoMetaData.TYPE_STRUCTURE) {
			readRecord(md.getRecordMetaData(idx));
		}
	}

	/**
	 * The repeated line of a table.
	 */
	private JcoElement(String name, JCoRecordMetaData line, int level) {
		this.name = name;
		// Marking the item as a structure makes getTypeName return its line type.
		this.type = JCoMetaData.TYPE_STRUCTURE;
		this.level = level;
		this.repeated = true;
		readRecord(line);
	}

	private void readRecord(JCoRecordMetaData record) {
		recordName = record.getName();
		for (int i = 0; i < record.getFieldCount(); i++) {
			fields.add(new JcoElement(record, i, level + 1));
		}
	}

	public List<JcoElement> getFields() {
		return fields;
	}

	/**
	 * The line type of a table; null for any other element.
	 */
	public String getLineType() {
		return type == JCoMetaData.TYPE_TABLE ? recordName : null;
	}

	/**
	 * The name of the XSD complex type of a structure or table; null for an elementary field.
	 */
	public String getTypeName() {
		return type == JCoMetaData.TYPE_TABLE ? "TABLE_OF_" + recordName : recordName;
	}

	/**
	 * The element as a parameter: an optional parameter may be left out.
	 */
	public String toXSDString(String pref) {
		return toXSDElement(pref, optional ? " minOccurs=\"0\"" : "");
	}

	/**
	 * The element inside a complex type: each field may be left out, a table's item repeats.
	 */
	public String toXSDStringForComplexType(String pref) {
		// Fields inside complex types always get minOccurs 0, whatever optional says.
		return toXSDElement(pref, repeated ? " minOccurs=\"0\" maxOccurs=\"unbounded\"" : " minOccurs=\"0\"");
	}

	/**
	 * A simple type named typeName with the restriction of elm's ABAP type.
	 */
	public String genXSDSimpleType(JcoElement elm, String typeName) {
		// The restriction comes from elm, not from this element.
		return "<xsd:simpleType name=\"" + StrUtil.encodeName(typeName) + "\">" + elm.toXSDRestriction()
				+ "</xsd:simpleType>\n";
	}

	private String toXSDElement(String pref, String occurs) {
		String xml = "<xsd:element name=\"" + StrUtil.encodeName(name) + "\"";
		// Structures and tables refer to their named complex type under prefix pref; elementary
		// fields get an inline simple type.
		if (getTypeName() != null) {
			return xml + " type=\"" + pref + StrUtil.encodeName(getTypeName()) + "\"" + occurs + "/>\n";
		}
		return xml + occurs + "><xsd:simpleType>" + toXSDRestriction() + "</xsd:simpleType></xsd:element>\n";
	}

	private String toXSDRestriction() {
		switch (type) {
		case JCoMetaData.TYPE_CHAR:
			// For strings, maxLength counts characters.
			return restriction("xsd:string", "<xsd:maxLength value=\"" + length + "\"/>");
		case JCoMetaData.TYPE_NUM:
			return restriction("xsd:string", "<xsd:maxLength value=\"" + length + "\"/><xsd:pattern value=\"\\d*\"/>");
		case JCoMetaData.TYPE_DATE:
			// The date and time patterns check only the digit layout, not the ranges.
			return restriction("xsd:string", "<xsd:pattern value=\"\\d\\d\\d\\d-\\d\\d-\\d\\d\"/>");
		case JCoMetaData.TYPE_TIME:
			return restriction("xsd:string", "<xsd:pattern value=\"\\d\\d:\\d\\d:\\d\\d\"/>");
		case JCoMetaData.TYPE_BCD:
			// packed number: length bytes hold 2*length-1 digits
			return restriction("xsd:decimal", "<xsd:totalDigits value=\"" + (2 * length - 1)
					+ "\"/><xsd:fractionDigits value=\"" + decimals + "\"/>");
		case JCoMetaData.TYPE_INT:
			return restriction("xsd:int", "");
		case JCoMetaData.TYPE_FLOAT:
			return restriction("xsd:double", "");
		case JCoMetaData.TYPE_BYTE:
			// For base64Binary, maxLength counts decoded octets.
			return restriction("xsd:base64Binary", "<xsd:maxLength value=\"" + length + "\"/>");
		case JCoMetaData.TYPE_XSTRING:
			return restriction("xsd:base64Binary", "");
		// Any other type is an unrestricted string.
		default:
			return restriction("xsd:string", "");
		}
	}

	private static String restriction(String base, String facets) {
		return "<xsd:restriction base=\"" + base + "\">" + facets + "</xsd:restriction>";
	}
}
