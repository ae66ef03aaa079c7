/*
 * Describes one RFC function and turns its parameters and collected types into XML Schema text.
 * Parameters come in through addChild and named types through addType and addLineType; the XSD
 * methods then walk those collections when called, so they must be filled first. Input sections
 * take each child whose icon type is not 1 and output sections each child whose icon type is not
 * 0, so a child with any other value appears in both. The tRFC, qRFC and bgRFC flags, queue name
 * and queue list are only stored here and read back by callers.
 */
package com.minedex.dsgc.osb.rfc;

import com.minedex.dsgc.osb.rfc.utils.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;

public class RFCMethod {
	private String function;
	private String group;
	private String shortText;
	private String devClass;
	private boolean inOnly = false;
	private char applcation;
	/**
	 * Stays null until the first addChild, and every XSD method checks for that.
	 */
	public List<RFCParameter> children;
	/**
	 * Keyed by type name and null until the first addType.
	 */
	public Map<String, JcoElement> complexTypes;
	private boolean atRfc = false;
	private boolean aqRfc = false;
    private boolean abgRfc = false;
    private String qName = null;
    private List<String> bgRFCQueues = null;
    
  
	
	/**
	 * Starts as "manual" unless a caller sets another value.
	 */
	private String confirmTID="manual";
	
	
	public RFCMethod(String functionName, String shortText) {
        // Group and development class become empty strings.
        this(functionName, "", shortText, "");
    }

	public RFCMethod(String functionName, String groupName, String shortText,
			String devClass) {
		this.function = functionName;
		this.group = groupName;
		this.shortText = shortText;
		this.devClass = devClass;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}
  
    public List<String> getBFRFCQueues() {
        return bgRFCQueues;
    }

    public void setBGRFCQueues(List<String> queues) {
        this.bgRFCQueues = queues;
    }

	public char getApplcation() {
		return applcation;
	}

	public void setApplcation(char applcation) {
		this.applcation = applcation;
	}

    public void setBGRFC(boolean isBGRFC) {
        this.abgRfc = isBGRFC;
    }

    public boolean isBGRFC() {
        return abgRfc;
    }

	public String getName() {
		return function;
	}

	@XmlElement(required = true)
	public QName getQualifiedName() {
		// Builds a new QName on each call from the function name alone, with no namespace.
		return new QName(function);
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getShortText() {
		return shortText;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public String getDevClass() {
		return devClass;
	}

	public void setDevClass(String devClass) {
		this.devClass = devClass;
	}

	@Override
	public String toString() {
		return "RFC [functionName=" + getFunction() + ", groupName=" + getGroup() + ", shortText=" + getShortText() + ", devClass=" + getDevClass();
	}

	public List<RFCParameter> getChildren() {
		return children;
	}

	/**
	 * The list is created on first use; the same parameter can be added more than once, and the
	 * non-null check only runs with assertions enabled.
	 */
	public void addChild(RFCParameter childObject) {
		assert (childObject != null);
		if (children == null) {
			children = new ArrayList<>();
		}

		children.add(childObject);
	}

	/**
	 * Callers must have added the parameter first: with assertions off, calling this before any
	 * addChild throws NullPointerException from remove. Only the first equal entry is removed.
	 */
	public void removeChild(RFCParameter childObject) {
		assert (childObject != null);
		assert (children != null) && (children.contains(childObject));
		if (children.remove(childObject)){
		}
	}

	public Map<String, JcoElement> getTypes() {
		return complexTypes;
	}


	public void addType(String name, JcoElement type) {
		assert (type != null);
		if (complexTypes == null) {
			complexTypes = new HashMap<String, JcoElement>();
		}
		// The first type registered under a name wins, so addType("A", x) then addType("A", y)
		// keeps x.
		if (!this.complexTypes.containsKey(name)) {
			this.complexTypes.put(name, type);
		}
	}
	
	/**
	 * Kept apart from complexTypes, so toXSDTypes can skip a name in both maps and emit it only as
	 * a line type.
	 */
	public Map<String, JcoElement> lineTypes;
	public void addLineType(String name, JcoElement type) {
		assert (type != null);
		if (lineTypes == null) {
			lineTypes = new HashMap<String, JcoElement>();
		}
		if (!this.lineTypes.containsKey(name)) {
			this.lineTypes.put(name, type);
		}
	}

	private String getInParameterXSD(String pref) {
		return getInParameterXSD(pref, false, false, false);
	}
	
	/**
	 * useWrap gives a named complexType called the encoded function name plus _TYPE; otherwise it
	 * gives an anonymous type inside an element named after the function. When both useTid and
	 * useSid are true, only the tid attribute is written.
	 */
	private String getInParameterXSD(String pref, boolean useWrap, boolean useTid, boolean useSid) {
		StringBuilder xml = new StringBuilder();
		xml.append(useWrap ? "<xsd:complexType name=\""
				+ StrUtil.encodeName(getFunction()) + "_TYPE\"><xsd:all>\n"
				: "<xsd:element name=\"" + StrUtil.encodeName(getFunction())+"\">\n<xsd:complexType><xsd:all>");
		if (children != null) {
			for (Iterator localIterator = children.iterator(); localIterator.hasNext();) {
				RFCParameter obj = (RFCParameter) localIterator.next();
				// Icon type 1 marks a parameter left out of the request.
				if (obj.getIconType() != 1) {
					xml.append(obj.toXSDString(pref));
				}
			}
		}

		String xid = "";
		if (useTid) {
			xid = "<xsd:attribute name=\"tid\" type=\"xsd:string\"/>";
		} else if (useSid) {
			xid = "<xsd:attribute name=\"sid\" type=\"xsd:string\"/>";
		}

		// The attribute goes after xsd:all and inside the complexType, where XML Schema requires
		// attribute declarations.
		xml.append(useWrap ? "</xsd:all>"+xid+"</xsd:complexType>\n"
				: "</xsd:all>"+xid+"</xsd:complexType></xsd:element>\n");
		return xml.toString();
	}

	private String getOutParameterXSD(String pref) {
		return getOutParameterXSD(pref, false, false, false);
	}

	private String getOutParameterXSD(String pref, boolean useWrap, boolean useTid, boolean useSid) {
		StringBuilder xml = new StringBuilder();
		xml.append(useWrap ? "<xsd:complexType name=\""
				+ StrUtil.encodeName(getFunction()) + "_RESPONSE_TYPE\"><xsd:all>\n"
				:"<xsd:element name=\"" + StrUtil.encodeName(getFunction())+ "_RESPONSE\">\n<xsd:complexType><xsd:all>");

		// With useTid the response gets no parameters, only the tid attribute, so a transactional
		// call answers with just its id.
		if (!useTid) {
			if (children != null) {
				for (Iterator localIterator = children.iterator(); localIterator.hasNext();) {
					RFCParameter obj = (RFCParameter) localIterator.next();
					// Icon type 0 marks a parameter left out of the response.
					if (obj.getIconType() != 0) {
						xml.append(obj.toXSDString(pref));
					}
				}
			}
		}
		String xid = "";
		if (useTid) {
			xid = "<xsd:attribute name=\"tid\" type=\"xsd:string\"/>";
		} else if (useSid) {
			xid = "<xsd:attribute name=\"sid\" type=\"xsd:string\"/>";
		}

		xml.append(useWrap ? "</xsd:all>"+xid+"</xsd:complexType>\n"
				: "</xsd:all>"+xid+"</xsd:complexType></xsd:element>\n");
		return xml.toString();
	}

	/**
	 * Writes every entry of complexTypes as a sequence, in HashMap order rather than the order of
	 * addType, and uses the prefix to qualify field types.
	 */
	private String genComplexTypeXSD(String pref) {
		StringBuilder xml = new StringBuilder();
		if (complexTypes != null) {
			for (Iterator localIterator = complexTypes.keySet().iterator(); localIterator.hasNext();) {
				String cType = (String) localIterator.next();

				JcoElement elm = (JcoElement) complexTypes.get(cType);

				xml.append("<xsd:complexType name=\"");
				xml.append(StrUtil.encodeName(cType));
				xml.append("\"><xsd:sequence>\n");

				for (Iterator localIterator1 = elm.getFields().iterator(); localIterator1.hasNext();) {
					JcoElement obj = (JcoElement) localIterator1.next();
					xml.append(obj.toXSDStringForComplexType(pref));
				}
				xml.append("</xsd:sequence></xsd:complexType>\n");
			}
		}
		return xml.toString();
	}

	public String toXSDString() {
		// A full standalone schema: request element, response element, then complex types, all
		// with the "rfc:" prefix.
		return "<xsd:schema xmlns:rfc=\"urn:sap-com:document:sap:rfc:functions\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:sap-com:document:sap:rfc:functions\" elementFormDefault=\"qualified\">" + getInParameterXSD("rfc:") + getOutParameterXSD("rfc:") + genComplexTypeXSD("rfc:") + "</xsd:schema>\n";
	}

	public String toXSDElements() {
		return toXSDElements(false, false, false);
	}
	
	
	
	
	
	/**
	 * Unlike toXSDString, the parts get no prefix and no schema wrapper, and complex types are
	 * left out.
	 */
	public String toXSDElements(boolean useWrap, boolean useTid, boolean useSid) {
		return getInParameterXSD("", useWrap, useTid, useSid)
				+ getOutParameterXSD("", useWrap, useTid, useSid);
	}

	/**
	 * Returns only the request part.
	 */
	public String toBgrfcXSDElements(boolean useWrap, boolean useTid, boolean useSid,String functionName) {
        StringBuffer str = new StringBuffer();
        str.append(getBGrfcInParameterXSD("", useWrap, useTid, useSid));
        return str.toString();
    }

    private String getBGrfcInParameterXSD(String pref, boolean useWrap, boolean useTid, boolean useSid) {
        StringBuilder xml = new StringBuilder();
        xml.append(useWrap ? "<xsd:complexType name=\""
            + StrUtil.encodeName(getFunction()) + "_TYPE\"><xsd:all>\n"
            : "<xsd:element name=\"" + StrUtil.encodeName(getFunction()) + "\" maxOccurs=\"unbounded\">\n "+
            "<xsd:complexType><xsd:all>");
            
        if (children != null) {
            for (Iterator localIterator = children.iterator(); localIterator.hasNext();) {
                RFCParameter obj = (RFCParameter) localIterator.next();
                if (obj.getIconType() != 1) {
                    xml.append(obj.toXSDString(pref));
                }
            }
        }

        String xid = "";
        if (useTid) {
            xid = "<xsd:attribute name=\"tid\" type=\"xsd:string\"/>";
        } else if (useSid) {
            xid = "<xsd:attribute name=\"sid\" type=\"xsd:string\"/>";
        }

        xml.append(useWrap ? "</xsd:all>"+xid+"</xsd:complexType>\n"
            : "</xsd:all>"+xid+"</xsd:complexType></xsd:element>\n");
        return xml.toString();
    }

	

	
	/**
	 * The types list is shared between calls and must be mutable: names already in it are skipped,
	 * and each complexType written is added, so a type used by several functions is defined only
	 * once. Names also present in lineTypes are left to toLineTypes.
	 */
	public String toXSDTypes(List types) {
		StringBuilder xml = new StringBuilder();
		if (complexTypes != null) {
			for (Iterator localIterator = complexTypes.keySet().iterator(); localIterator.hasNext();) {
				String cType = (String) localIterator.next();
				JcoElement elm = (JcoElement) complexTypes.get(cType);
				if(types.contains(cType))
					continue;
			  if(lineTypes!=null && lineTypes.containsKey(cType)){
				  continue;
			  }
				

				// An element with a line type becomes simple types, one per field, named from
				// cType; its name is not added to types, so a later call may write it again.
				if(elm.getLineType()!=null&&true){
					for (Iterator localIterator1 = elm.getFields().iterator(); localIterator1.hasNext();) {
						JcoElement obj = (JcoElement) localIterator1.next();
						xml.append(obj.genXSDSimpleType(obj, cType));
					}
					
				}else{
					xml.append("<xsd:complexType name=\"");
					xml.append(StrUtil.encodeName(cType));
					xml.append("\"><xsd:sequence>\n");

					for (Iterator localIterator1 = elm.getFields().iterator(); localIterator1.hasNext();) {
						JcoElement obj = (JcoElement) localIterator1.next();
						xml.append(obj.toXSDString(""));
					}
					xml.append("</xsd:sequence></xsd:complexType>\n");
					// Recorded only after the complexType is written, so a name skipped above
					// never enters the list here.
					types.add(cType);
				}
				
				
			}
		}
		// Line types are appended after the complex types, skipping names already in types and
		// recording the ones emitted.
		String lineTypexsd = toLineTypes(types);
		System.out.println("lineTypexsd : "+lineTypexsd);
		if(!lineTypexsd.isEmpty()){
			xml.append(lineTypexsd);
		}
		return xml.toString();
	}
	
	/**
	 * With no list, every line type is written and nothing is recorded.
	 */
	public String toLineTypes(){
		return toLineTypes(null);
	}

	/**
	 * With a types list, names already in it are skipped and the emitted ones are added to it.
	 */
	private String toLineTypes(List types){
		StringBuilder xml = new StringBuilder();
		if(lineTypes!=null){
			for (Iterator localIterator = lineTypes.keySet().iterator(); localIterator.hasNext();) {
				
				String cType = (String) localIterator.next();
				// A name is added before its XSD is built, so a repeat later in the same or a
				// later call is skipped.
				if(types != null){
					if(types.contains(cType))
						continue;
					types.add(cType);
				}
				JcoElement elm = (JcoElement) lineTypes.get(cType);
				xml.append(elm.genXSDSimpleType(elm, cType));
			}
		}
		return xml.toString();
	}

	public String getDisplayName() {
		return function;
	}

	public String getTestValue() {
		// Always null.
		return null;
	}

	public boolean isInOnly() {
		return inOnly;
	}

	public void setInOnly(boolean inOnly) {
		this.inOnly = inOnly;
	}

	public boolean isAtRfc() {
		return atRfc;
	}

	public void setAtRfc(boolean atRfc) {
		this.atRfc = atRfc;
	}

	public boolean isAqRfc() {
		return aqRfc;
	}

	public void setAqRfc(boolean aqRfc) {
		this.aqRfc = aqRfc;
	}

	public String getqName() {
		return qName;
	}

	public void setqName(String qName) {
		this.qName = qName;
	}

	public String getConfirmTID() {
		return confirmTID;
	}

	public void setConfirmTID(String confirmTID) {
		this.confirmTID = confirmTID;
	}
	
	/**
	 * True when either the qRFC or the tRFC flag is set; the bgRFC flag is not checked.
	 */
	public boolean useTid() {
		return aqRfc || atRfc;
	}
}
