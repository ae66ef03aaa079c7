package com.minedex.dsgc.logging.utils;

public class XmlExercise {
	
	/**
	 * Each method here currently returns null for any input, so callers must handle null.
	 */
	public static String xml2json(String xmlString) {
		
		return null;
	}
	
	public static String json2xml(String jsonString) {
        
        return null;
    }
	
	public static String json2xmlNotRoot(String strJSON) {
        
        return null;
    }    
	
}
