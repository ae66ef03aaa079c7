/*
 * Converts JSON text into XML under a fixed root element. json2xmlNotRoot parses the text with
 * fastjson, then addJsonObject and addJsonValue call each other recursively to build dom4j
 * elements.
 */
package com.minedex.dsgc.logging.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlExercise {
	
	/**
	 * xml2json and json2xml return null for any input (nothing calls them).
	 */
	public static String xml2json(String xmlString) {
		
		return null;
	}
	
	public static String json2xml(String jsonString) {
        
        return null;
    }
	
	/**
	 * 无根节点的JSON转为XML：外加根节点root，对象的键为元素名，数组的每一项为一个同名元素
	 * （顶层数组的项为e），例如{@code {"a":"1","b":[2,3]}}转为{@code <root><a>1</a><b>2</b><b>3</b></root>}
	 */
	public static String json2xmlNotRoot(String strJSON) {
		Element root = DocumentHelper.createElement("root");
		// JSON.parse may return an object, an array or a plain value, so only the object case maps
		// keys straight onto the root.
		Object json = JSON.parse(strJSON);
		if (json instanceof JSONObject) {
			addJsonObject(root, (JSONObject) json);
		} else {
			// A top-level array or plain value has no key to use as a name; for example "5"
			// becomes <root><e>5</e></root>.
			addJsonValue(root, "e", json);
		}
		return root.asXML();
    }

	private static void addJsonObject(Element ele, JSONObject obj) {
		for (Map.Entry<String, Object> entry : obj.entrySet()) {
			addJsonValue(ele, entry.getKey(), entry.getValue());
		}
	}

	private static void addJsonValue(Element parent, String name, Object value) {
		if (value instanceof JSONObject) {
			addJsonObject(parent.addElement(name), (JSONObject) value);
		} else if (value instanceof JSONArray) {
			// Array items reuse the parent name and are added to the same parent, so nested arrays
			// flatten: {"b":[[1,2]]} gives <b>1</b><b>2</b>, and an empty array adds nothing.
			for (Object item : (JSONArray) value) {
				addJsonValue(parent, name, item);
			}
		} else if (value != null) {
			parent.addElement(name).setText(value.toString());
		}
	}
	
}
