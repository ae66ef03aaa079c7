/*
 * Generates the configjar settings.xml from the settings-project.xml template found beside this
 * class. It adds a project element per project directory under source and sets the jar attribute
 * on configjar. It appends include elements under configjar/resourceLevel/resources and exclude
 * elements under source/fileset. Every edit uses an XmlBeans cursor released in finally. The
 * result is written to outputDir plus ConfigJarExec.SETTINGS_FILE, the file ConfigJarExec hands to
 * the tool.
 */
package com.minedex.dsgc.common.svcgen.bd.impl.configjar;

import java.io.File;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class ConfigJarSettings {
    private static final String TEMPLATE_PROJECT = "settings-project.xml";
    /**
     * Element names carry this namespace while attribute names have none; setValue uses that
     * difference to tell them apart.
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
     * The path root/source/project@dir; only createProjectSettings uses it.
     */
    private static final QName[] XPATH_PROJECT_DIR = {
            QNAME_SOURCE,
            QNAME_PROJECT,
            QNAME_ATTR_DIR};
    private static final QName[] XPATH_PROJECT_OUT = {
            QNAME_CONFIGJAR,
            QNAME_ATTR_JAR};

    public void create(String outputDir, String[] projectPaths, String outputProJarPath, String[] excludes, String[] includes) throws Exception {

        XmlObject settings = createResourcesSettings(projectPaths, outputProJarPath, excludes, includes);

        File settingsFile = new File(outputDir, ConfigJarExec.SETTINGS_FILE);
        // Commons IO creates missing parent folders and overwrites an existing file, so this can
        // run before ConfigJarExec creates the configjar folder.
        FileUtils.copyInputStreamToFile(settings.newInputStream(), settingsFile);
    }

    private XmlObject createResourcesSettings(String[] projectDirPath, String outputProJarPath, String[] excludes, String[] includes) throws Exception {

        URL settingsUrl = getClass().getResource(TEMPLATE_PROJECT);
        XmlObject settings = XmlObject.Factory.parse(settingsUrl);

        // Applied in order: projects, jar path, includes, excludes. Null include or exclude arrays
        // are skipped inside the helpers.
        addProject(settings, projectDirPath);
        setValue(settings, XPATH_PROJECT_OUT, outputProJarPath.toString());
        addIncludes(settings, includes);
        addExcludes(settings, excludes);

        return settings;
    }

    /**
     * A variant that sets dir on the template's existing project element instead of inserting new
     * ones.
     */
    private XmlObject createProjectSettings(File projectDirPath, File outputProJarPath, String[] excludes, String[] includes) throws Exception {

        URL settingsUrl = getClass().getResource(TEMPLATE_PROJECT);
        XmlObject settings = XmlObject.Factory.parse(settingsUrl);

        setValue(settings, XPATH_PROJECT_DIR, projectDirPath.toString());
        setValue(settings, XPATH_PROJECT_OUT, outputProJarPath.toString());

        addExcludes(settings, excludes);
        addIncludes(settings, includes);

        return settings;
    }

    // Walks the element path; a trailing name without namespace is treated as an attribute
    private void setValue(XmlObject xmlobj, QName[] xpath, String value) {
        XmlCursor cur = xmlobj.newCursor();
        try {
            // Moves from the document to the root element, so paths are resolved from there. For
            // XPATH_PROJECT_OUT it steps into configjar, stops at the namespace-less jar and sets
            // that attribute.
            cur.toFirstChild();
            for (QName qname : xpath) {
                if (qname.getNamespaceURI().isEmpty())
                    break;
                cur.toChild(qname);
            }
            // The last path entry decides the write: no namespace sets an attribute, otherwise the
            // current element's text is replaced.
            if (xpath[xpath.length - 1].getNamespaceURI().isEmpty()) {
                cur.setAttributeText(xpath[xpath.length - 1], value);
            } else {
                cur.setTextValue(value);
            }
        } finally {
            cur.dispose();
        }
    }

    private void addExcludes(XmlObject xmlobj, String[] excludes) {
        if (excludes == null)
            return;
        XmlCursor cur = xmlobj.newCursor();
        try {
            cur.toFirstChild();
            cur.toChild(QNAME_SOURCE);
            cur.toChild(QNAME_FILESET);
            for (String exclude : excludes) {
                // Null or blank entries are skipped and add no element.
                if (exclude == null || exclude.trim().isEmpty())
                    continue;
                // Push keeps the cursor on fileset, and the new element is inserted at fileset's
                // end. The cursor then moves to it as the last child to set its name, and pop
                // restores fileset, so entries keep their array order.
                cur.push();
                cur.toEndToken();
                cur.insertElement(QNAME_EXCLUDE);
                cur.toParent();
                cur.toLastChild();
                cur.setAttributeText(QNAME_ATTR_NAME, exclude);
                cur.pop();
            }
        } finally {
            cur.dispose();
        }
    }

    private void addIncludes(XmlObject xmlobj, String[] includes) {
        if (includes == null)
            return;
        XmlCursor cur = xmlobj.newCursor();
        try {
            cur.toFirstChild();
            cur.toChild(QNAME_CONFIGJAR);
            cur.toChild(QNAME_RESOURCELEVEL);
            cur.toChild(QNAME_RESOURCES);
            for (String include : includes) {
                if (include == null || include.trim().isEmpty())
                    continue;
                cur.push();
                cur.toEndToken();
                cur.insertElement(QNAME_INCLUDE);
                cur.toParent();
                cur.toLastChild();
                // Includes hold the raw build file paths passed by OsbInstBuildImpl.
                cur.setAttributeText(QNAME_ATTR_NAME, include);
                cur.pop();
            }
        } finally {
            cur.dispose();
        }
    }

    private void addProject(XmlObject xmlobj, String[] projects) {
        XmlCursor cur = xmlobj.newCursor();
        try {
            cur.toFirstChild();
            cur.toChild(QNAME_SOURCE);
            for (String project : projects) {
                if (project == null || "".equals(project.trim()))
                    continue;
                cur.push();
                // Each project is inserted at the front of source, before existing children, so
                // the array order is reversed: [A, B] gives B then A.
                cur.toFirstContentToken();
                // beginElement leaves the cursor inside the new element, so the attribute lands on
                // it; pop then returns to source for the next entry.
                cur.beginElement(QNAME_PROJECT);
                cur.insertAttributeWithValue("dir", project);
                cur.pop();
            }

        } finally {
            cur.dispose();
        }
    }

    /**
     * A single-path overload that appends at the end of source; a blank path adds nothing.
     */
    private void addProject(XmlObject xmlobj, String filePathName) {
        XmlCursor cur = xmlobj.newCursor();
        try {
            cur.toFirstChild();
            cur.toChild(QNAME_SOURCE);
            if (filePathName.toString() == null)
                return;
            if (filePathName.toString().trim().isEmpty())
                return;
            cur.push();
            cur.toEndToken();
            cur.insertElement(QNAME_PROJECT);
            cur.toParent();
            cur.toLastChild();
            cur.setAttributeText(QNAME_ATTR_DIR, filePathName.toString());
            cur.pop();
        } finally {
            cur.dispose();
        }
    }


}
