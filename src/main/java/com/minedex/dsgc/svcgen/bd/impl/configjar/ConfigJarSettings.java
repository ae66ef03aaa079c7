/*
 * Builds the configjar settings XML from the settings-project.xml template on the classpath.
 * Project folders go under source, the output jar path into the configjar element's jar attribute,
 * and include and exclude name patterns under their own containers. The result is written to the
 * configjar/settings.xml path that ConfigJarExec later passes to the tool. Elements are reached
 * with XmlCursor by qualified names in the configjar config namespace, while attributes use
 * unqualified names.
 */
package com.minedex.dsgc.svcgen.bd.impl.configjar;

import java.io.File;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class ConfigJarSettings {
	
 	private static final String TEMPLATE_PROJECT = "settings-project.xml";
 	
	/**
	 * Every template element the cursors move to is in this namespace; a name outside it would not
	 * be found by toChild.
	 */
	private static final String TNS = "http://www.bea.com/alsb/tools/configjar/config";

	private static final QName QNAME_SOURCE = new QName(TNS, "source");
	private static final QName QNAME_PROJECT = new QName(TNS, "project");
	private static final QName QNAME_FILESET = new QName(TNS, "fileset");
	private static final QName QNAME_EXCLUDE = new QName(TNS, "exclude");
	private static final QName QNAME_INCLUDE = new QName(TNS, "include");
	
	private static final QName QNAME_CONFIGJAR = new QName(TNS, "configjar");
	private static final QName QNAME_RESOURCELEVEL = new QName(TNS, "resourceLevel");
	private static final QName QNAME_RESOURCES = new QName(TNS, "resources");
	
	private static final QName QNAME_ATTR_DIR = new QName("dir");
	private static final QName QNAME_ATTR_JAR = new QName("jar");
	private static final QName QNAME_ATTR_NAME = new QName("name"); 
	 

	
	/**
	 * Each path lists elements from below the root down to a final attribute, and setValue treats
	 * the first unqualified name as that attribute.
	 */
	private static final QName[] XPATH_PROJECT_DIR = new QName[]{ QNAME_SOURCE, QNAME_PROJECT, QNAME_ATTR_DIR };
	private static final QName[] XPATH_PROJECT_OUT = new QName[]{ QNAME_CONFIGJAR, QNAME_ATTR_JAR };
		

	
	
	/**
	 * 创建打包制定目录下所有oracle osb配置文件到制定jar中
	 * @param outputDir 输出目录
	 * @param projectPaths 项目跟目录
	 * @param outputProJarPath 输出jar文件路径 
	 */
	public void create(String outputDir, String[] projectPaths, String outputProJarPath, String[] excludes, String[] includes) throws  Exception{
		XmlObject settings = createResourcesSettings(projectPaths, outputProJarPath, excludes, includes);
		File settingsFile = new File(outputDir, ConfigJarExec.SETTINGS_FILE);    
		// copyInputStreamToFile creates the configjar folder if it is missing and overwrites any
		// earlier settings file.
		FileUtils.copyInputStreamToFile(settings.newInputStream(), settingsFile);
	}
	
	
	
 	/**
 	 * 创建设置文件，打包制定目录下所有oracle osb配置文件 
	 * @param projectDirPath 项目跟目录
	 * @param outputProJarPath 输出jar文件路径
 	 */
 	private XmlObject createResourcesSettings(String[] projectDirPath, String outputProJarPath, String[] excludes ,String[] includes) throws Exception{
 		// The template is looked up relative to this class's package.
 		URL settingsUrl = getClass().getResource(TEMPLATE_PROJECT);
 		XmlObject settings = XmlObject.Factory.parse(settingsUrl); 
		addProject( settings,  projectDirPath);
		// The jar path goes into configjar/@jar, and includes are added before excludes.
		setValue(settings, XPATH_PROJECT_OUT, outputProJarPath.toString() );	
		addIncludes(settings, includes); 
		addExcludes(settings, excludes);
		return settings; 
	}
	
	/**
 	 * 创建设置文件，打包制定目录下所有oracle osb配置文件
	 */
	private XmlObject createProjectSettings(File projectDirPath, File outputProJarPath, String[] excludes ,String[] includes) throws Exception{
		URL settingsUrl = getClass().getResource(TEMPLATE_PROJECT);
 		XmlObject settings = XmlObject.Factory.parse(settingsUrl);
		setValue(settings, XPATH_PROJECT_DIR, projectDirPath.toString() );
		setValue(settings, XPATH_PROJECT_OUT, outputProJarPath.toString() );	
		addExcludes(settings, excludes);
		addIncludes(settings, includes);
		return settings;
	}
	
 

	
	
	private void setValue(XmlObject xmlobj, QName[] xpath, String value){ 
		XmlCursor cur = xmlobj.newCursor();
		try{
			// toFirstChild enters the root element, so every path starts below it.
			cur.toFirstChild();
			for (QName qname : xpath) {
				// Descent stops at the first unqualified name; for XPATH_PROJECT_OUT the cursor
				// moves to configjar and then sets its jar attribute.
				if( qname.getNamespaceURI().isEmpty() )
					break;
				cur.toChild(qname);
			}
			// When the last name is qualified, the element's text is set instead of an attribute.
			if( xpath[xpath.length-1].getNamespaceURI().isEmpty() )
				cur.setAttributeText(xpath[xpath.length-1], value);
			else{
				cur.setTextValue(value);
			}
		}finally{
			cur.dispose(); 
		}
	}
	
	
	private void addExcludes(XmlObject xmlobj, String[] excludes){
		// Null means no excludes, which is what build passes, so nothing is added in that case.
		if( excludes == null)
			return;
		XmlCursor cur = xmlobj.newCursor();
		try{
			cur.toFirstChild();
			cur.toChild(QNAME_SOURCE);
			cur.toChild(QNAME_FILESET);
			for( String exclude : excludes ){
				// Null or blank entries are skipped rather than written as empty patterns.
				if( exclude==null || exclude.trim().isEmpty() )
					continue;
				// push saves the fileset position, and insertElement before its end token appends
				// exclude as the last child. toParent and toLastChild move onto the new element to
				// set its name, then pop returns for the next entry, so entries keep array order.
				cur.push();
				cur.toEndToken();
				cur.insertElement(QNAME_EXCLUDE);
				cur.toParent();
				cur.toLastChild();
				cur.setAttributeText(QNAME_ATTR_NAME, exclude);
				cur.pop();
			}
		}finally{
			cur.dispose(); 
		}
	}
	
	
	private void addIncludes(XmlObject xmlobj, String[] includes){
		if( includes == null)
			return;
		XmlCursor cur = xmlobj.newCursor();
		try{
			cur.toFirstChild();
			cur.toChild(QNAME_CONFIGJAR);
			cur.toChild(QNAME_RESOURCELEVEL);
			// Includes go under configjar/resourceLevel/resources, whereas excludes go under
			// source/fileset.
			cur.toChild(QNAME_RESOURCES);
			for( String include : includes ){
				if( include==null || include.trim().isEmpty() )
					continue;
				// Uses the same append pattern as addExcludes: each include becomes the last child
				// of resources, with its path as the name attribute.
				cur.push();
				cur.toEndToken();
				cur.insertElement(QNAME_INCLUDE);
				cur.toParent();
				cur.toLastChild();
				cur.setAttributeText(QNAME_ATTR_NAME, include);
				cur.pop();
			}
		}finally{
			cur.dispose(); 
		}
	}
	
	
	
	/**
	 * 添加项目路径
	 * @param xmlobj
	 * @param projects
	 */
	private void addProject(XmlObject xmlobj, String[] projects){
		XmlCursor cur = xmlobj.newCursor();
		try{
			cur.toFirstChild();
			cur.toChild(QNAME_SOURCE);
			for( String project: projects){
				// Null or blank project paths are skipped.
				if( project==null || "".equals(project.trim()) ){
					continue;
				}
				cur.push();
				// Each project is inserted at the start of source's content, ahead of those
				// already added, so they appear in reverse array order. beginElement leaves the
				// cursor inside the new element, so the dir attribute lands on that element.
				cur.toFirstContentToken();
				cur.beginElement(QNAME_PROJECT);
				cur.insertAttributeWithValue("dir",project);
				cur.pop();
			}
		}finally{
			cur.dispose();
		}
	}
	
	private void addProject(XmlObject xmlobj, String filePathName){
		XmlCursor cur = xmlobj.newCursor();
		try{
			cur.toFirstChild();
			cur.toChild(QNAME_SOURCE);
			if( filePathName.toString() == null || filePathName.toString().trim().isEmpty() )
				return;
			cur.push();
			cur.toEndToken();
			cur.insertElement(QNAME_PROJECT);
			cur.toParent();
			cur.toLastChild();
			cur.setAttributeText(QNAME_ATTR_DIR, filePathName.toString());
			cur.pop();
		}finally{
			cur.dispose();
		}
	}

	
	
	
	
}
