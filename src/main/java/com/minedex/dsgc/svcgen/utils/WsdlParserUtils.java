/*
 * Fetches a WSDL over HTTP, with an optional username and password, builds an Oracle WSDLDocument
 * from it, and reads port names, SOAP addresses and binding operations. When the WSDL imports
 * other WSDLs, loadWsdlFromUrl downloads the whole tree of WSDL and XSD files recursively and
 * rewrites each import location to a generated local file name. convertWsdlUrlNoAuth then writes
 * those files into one new directory under DSGC_HOME, so the parser follows the imports on disk.
 * The operation lookups load every .wsdl file in that directory, since a binding may sit in any
 * imported file. parseWsdlByUri reports its outcome in a result bean instead of throwing.
 */
package com.minedex.dsgc.svcgen.utils;

import com.minedex.dsgc.common.bean.HttpSendBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.http.ApiCallUtil;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.svcgen.bean.PortBean;
import com.minedex.dsgc.svcgen.bean.WsdlParseBean;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import oracle.wsdl.WSDLDocument;
import oracle.wsdl.extension.soap.SOAPAddress;
import oracle.wsdl.internal.Binding;
import oracle.wsdl.internal.Port;
import oracle.wsdl.internal.Service;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

public class WsdlParserUtils {

    /**
     * Manual entry point that parses a sample proxy service WSDL and discards the result.
     */
    public static void main(String[] args) {
        String wsdlUri = "http://osb-host.example:8011/DemoProj/Demo_003/GetEmployeeInfo/ProxyServices/GetEmployeeProcessPS?wsdl";
        parseWsdlByUri(wsdlUri, "<username>", "<password>") ;
    }

    /**
     * 解析URI指定的WS为WSDL文档
     *
     * @param username 用户
     * @param passwd 密码
     * @return WSDLDocument
     */
    public static WSDLDocument parseToWSDLDocument(String wsdlUri, String username, String passwd) throws Exception {
        String wsdlContent = urlToString(wsdlUri, username, passwd);
        // Only a null username skips the import check; an empty username still takes the else
        // branch, where urlToString sends no credentials.
        if (username == null) {
            return new WSDLDocument(wsdlContent);
        }else{
            Document wsdlDoc = DomXmlUtils.parseToXML(wsdlContent);
            List<Node> importNodes = getWsdlImportWsdlNodes(wsdlDoc);
            // With at least one wsdl:import, the tree is downloaded again into a local directory
            // and the document is built from the root file's URL, so imported files are read from
            // disk.
            if (importNodes.size() > 0) {
                return new WSDLDocument(convertWsdlUrlNoAuth(wsdlUri, username, passwd));
            } else {
                return new WSDLDocument(wsdlContent);
            }
        }
    }

    /**
     * Builds from files already in memory; rootWsdlFileName, with or without its .wsdl suffix,
     * names the root among them.
     */
    public static WSDLDocument parseToWSDLDocument(String rootWsdlFileName,List<ResourceFile> files) throws Exception {
        return new WSDLDocument(convertWsdlUrlNoAuth(rootWsdlFileName, files));
    }


    /**
     * 将URI指定的WSDL解析为本地文件地址
     *
     * @param username 用户
     * @param passwd 密码
     * @return URL
     */
    public static URL convertWsdlUrlNoAuth(String wsdlUri, String username, String passwd) throws Exception {
        // loadWsdlFromUrl stores the root as wsdlName + ".wsdl", and the two-argument overload
        // adds the same suffix back, so both name one file: "wsdl123" gives "wsdl123.wsdl" and a
        // first import "wsdl123_0.wsdl".
        String wsdlName = "wsdl" + System.currentTimeMillis();
        List<ResourceFile> res = loadWsdlFromUrl(wsdlUri, wsdlName,  username, passwd);
        return convertWsdlUrlNoAuth(wsdlName, res);
    }

    public static URL convertWsdlUrlNoAuth(String rootWsdlFileName,List<ResourceFile> files) throws Exception {
        // Each call gets its own directory named by the current milliseconds, and files are
        // written flat into it; writeStringToFile creates missing parent directories.
        String tmpDir = spyWorkDir();
        if(files != null){
            Iterator<ResourceFile> iters = files.iterator();
            while(iters.hasNext()){
                ResourceFile f = iters.next();
                // Names pass through resolveInDir, so a name such as "../x.wsdl" whose canonical
                // path leaves the work directory throws IOException instead of being written.
                FileUtils.writeStringToFile(resolveInDir(tmpDir, f.getFileName()),  f.getFileContent(), Charset.forName("utf-8"));
            }
        }
        if(rootWsdlFileName.endsWith(".wsdl")){
            return resolveInDir(tmpDir, rootWsdlFileName).toURI().toURL();
        }else{
            return resolveInDir(tmpDir, rootWsdlFileName + ".wsdl").toURI().toURL();
        }
    }

    /**
     * Both paths are canonicalized before the check so "." and ".." segments and symbolic links
     * are resolved; Path.startsWith compares whole elements, so "/tmp/ab" does not count as inside
     * "/tmp/a".
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }


    /**
     * 将WSDL文档，替换远端WSDL为本地copy
     */
    @Deprecated
    private static void resolveWSDLToFileSystem(String tmpDir, String wsdlRootFileName, Document wsdlDoc, String username, String passwd) throws Exception {
        //解析WSDL文档中import的WSDL
        List<Node> importNodes = getWsdlImportWsdlNodes(wsdlDoc);
        // Depth-first: each imported WSDL is saved as rootName_i, its own imports as rootName_i_j,
        // then the location attribute is rewritten to that name, and the parent is written last.
        if (importNodes != null && importNodes.size() > 0) {
            Iterator<Node> iptIters = importNodes.iterator();
            int i = 0;
            while (iptIters.hasNext()) {
                Node ipt = iptIters.next();
                String iptUrl = ipt.getText();
                String iptWsdlContent = urlToString(iptUrl, username, passwd);
                Document iptWsdlDoc = DomXmlUtils.parseToXML(iptWsdlContent);
                String iptWsdlFileName = wsdlRootFileName + "_" + i;
                resolveWSDLToFileSystem(tmpDir, iptWsdlFileName, iptWsdlDoc, username, passwd);
                i = i + 1;
                ipt.setText(iptWsdlFileName);
            }
        }

        //保存WSDL到本地
        FileUtils.writeStringToFile(new File(tmpDir, wsdlRootFileName), wsdlDoc.asXML(), Charset.forName("utf-8"));
    }

    /**
     * Returns the tree as a flat list, each child before the document that imports it, with the
     * document for wsdlUrl last. Imported WSDLs become wsdlName_0.wsdl, wsdlName_1.wsdl and so on,
     * and schemas wsdlName_xsd0.xsd and onward; nested imports add further suffixes, so with "w"
     * the second schema of the first import is "w_0_xsd1.xsd". Because ipt is an attribute node of
     * wsdlDoc, setText rewrites the location in place, so the serialized copy points at its local
     * siblings.
     */
    public static List<ResourceFile> loadWsdlFromUrl(String wsdlUrl, String wsdlName, String username, String passwd) throws Exception {
        List<ResourceFile> res = new ArrayList<>();
        String wsdlContent = urlToString(wsdlUrl, username, passwd);
        Document wsdlDoc = DomXmlUtils.parseToXML(wsdlContent);
        //解析WSDL文档到基本文件（wsdl/xsd）
        List<Node> iptNodes = getWsdlImportWsdlNodes(wsdlDoc);
        int i = 0;
        if (iptNodes != null && iptNodes.size() > 0) {
            Iterator<Node> iptIters = iptNodes.iterator();
            while (iptIters.hasNext()) {
                Node ipt = iptIters.next();
                String iptWsdlUrl = ipt.getText();
                String iptWsdlName = wsdlName + "_" + i;
                res.addAll(loadWsdlFromUrl(iptWsdlUrl, iptWsdlName, username, passwd));
                i = i + 1;
                ipt.setText(iptWsdlName + ".wsdl");
            }
        }
        List<Node> xsdIptNode = getImportXsdNodes(wsdlDoc);
        if (xsdIptNode != null && xsdIptNode.size() > 0) {
            Iterator<Node> xsdIptIters = xsdIptNode.iterator();
            // Restarting i does not clash with the WSDL names, because schema names carry "_xsd":
            // "w_0.wsdl" versus "w_xsd0.xsd".
            i = 0;
            while (xsdIptIters.hasNext()) {
                Node xsdIpt = xsdIptIters.next();
                String xsdIptUrl = xsdIpt.getText();
                String xsdIptName = wsdlName + "_xsd" + i;
                res.addAll(loadXsdFromUrl(xsdIptUrl, xsdIptName, username, passwd));
                i = i + 1;
                xsdIpt.setText(xsdIptName + ".xsd");
            }
        }
        ResourceFile wsdlFile = new ResourceFile(wsdlName + ".wsdl", wsdlDoc.asXML());
        res.add(wsdlFile);
        return res;
    }

    /**
     * Same depth-first walk for schemas: nested imports become xsdName_0.xsd, xsdName_1.xsd and so
     * on, each listed before the schema that imports it, and that schema's schemaLocation is
     * rewritten to the local name.
     */
    public static List<ResourceFile> loadXsdFromUrl(String xsdUrl, String xsdName,String username, String passwd)throws Exception{
        List<ResourceFile> res = new ArrayList<>();
        String xsdContent = urlToString(xsdUrl, username, passwd);
        Document xsdDoc = DomXmlUtils.parseToXML(xsdContent);
        List<Node> iptNodes = getImportXsdNodes(xsdDoc);
        if(iptNodes != null){
            Iterator<Node> iptsIters = iptNodes.iterator();
            int i = 0;
            while(iptsIters.hasNext()){
                Node iptNode = iptsIters.next();
                String iptXsdUrl = iptNode.getText();
                String iptXsdName = xsdName + "_" + i;
                res.addAll(loadXsdFromUrl(iptXsdUrl, iptXsdName, username, passwd));
                i = i + 1;
                iptNode.setText(iptXsdName + ".xsd");
            }
        }
        ResourceFile xsdFile = new ResourceFile(xsdName + ".xsd", xsdDoc.asXML());
        res.add(xsdFile);
        return res;
    }

    /**
     * Returns the location attribute nodes, not their values, so callers can rewrite them; the
     * prefix is bound to the WSDL namespace URI, so matching does not depend on the prefix the
     * document uses.
     */
    private static List<Node> getWsdlImportWsdlNodes(Document wsdlDoc) {
        Map<String, String> wsdlIptNs = new HashMap<>();
        wsdlIptNs.put("wsdl", "http://schemas.xmlsoap.org/wsdl/");
        //选取wsdl:import节点上的属性为location的值
        String wsdlIptPath = "//wsdl:import/@location";
        XPath importWsdlObj = wsdlDoc.createXPath(wsdlIptPath);
        importWsdlObj.setNamespaceURIs(wsdlIptNs);
        return importWsdlObj.selectNodes(wsdlDoc);
    }

    /**
     * Searches the whole document, so inside a WSDL it also reaches xsd:import elements nested in
     * wsdl:types.
     */
    private static List<Node> getImportXsdNodes(Document doc) {
        Map<String, String> iptNs = new HashMap<>();
        iptNs.put("xsd", "http://www.w3.org/2001/XMLSchema");
        //选取xsd:import节点上的属性为schemaLocation的值
        String xsdImportPath = "//xsd:import/@schemaLocation";
        XPath importXpathObj = doc.createXPath(xsdImportPath);
        importXpathObj.setNamespaceURIs(iptNs);
        return importXpathObj.selectNodes(doc);
    }

    
    /**
     * Builds the path DSGC_HOME/tmp/wsdl_resolve/DSGC_WSDL_<millis> without creating it; the
     * separator check avoids a doubled separator when DSGC_HOME already ends with one.
     */
    private static String spyWorkDir() {
        String baseDir = SystemEnvConstants.DSGC_HOME;
        String temParentDir = "tmp" + File.separator + "wsdl_resolve" + File.separator + "DSGC_WSDL_" + System.currentTimeMillis();
        if (baseDir.endsWith(File.separator)) {
            baseDir = baseDir + temParentDir;
        } else {
            baseDir = baseDir + File.separator + temParentDir;
        }
        return baseDir;
    }


    /**
     * Sends a GET with no content type and returns the body from ApiCallUtil; credentials are
     * attached only when username has non-blank text, otherwise passwd is ignored.
     */
    public static String urlToString(String uri, String username, String passwd) throws Exception {
        HttpSendBean sbn = new HttpSendBean();
        sbn.setContentType(null);
        sbn.setHttpOperation("GET");
        sbn.setHttpUrl(uri);
        if (username != null && username.trim().length() > 0) {
            sbn.setUsername(username);
            sbn.setPassword(passwd);
        }
        return ApiCallUtil.execute(sbn);
    }


    /**
     * Any failure is caught and turned into return code "E" with the exception details as message,
     * so callers check the bean rather than catch.
     */
    public static WsdlParseBean parseWsdlByUri(String wsdlUri, String userName, String passwd) {
        WsdlParseBean wpb = new WsdlParseBean();
        try {
            WSDLDocument wd = parseToWSDLDocument(wsdlUri, userName, passwd);
            wd.getSOAPNamespaceURI();
            Map servcieMap = wd.getDefinitions().getServices();
            Set keysets = servcieMap.keySet();
            Iterator keyIter = keysets.iterator();
            while (keyIter.hasNext()) {
                String serviceKey = keyIter.next().toString();
                Service serv =(Service) servcieMap.get(serviceKey);
                Map portMap = serv.getPorts();
                Set portSet = portMap.keySet();
                Iterator portIter = portSet.iterator();
                while(portIter.hasNext()){
                    // A PortBean is added for every port, even when no SOAP address is found, in
                    // which case its address stays unset.
                    PortBean p = new PortBean();
                    String portName = portIter.next().toString();
                    p.setPortName(portName);
                    Port port = (Port) portMap.get(portName);
                    Set eeSet = port.getExtensibilityElements().keySet();
                    Iterator eeIter = eeSet.iterator();
                    while(eeIter.hasNext()){
                        // Elements are grouped in lists per key, and every SOAPAddress among them
                        // is applied, so the last one found wins.
                        LinkedList ee = (LinkedList)port.getExtensibilityElements().get(eeIter.next().toString());
                        ListIterator lit = ee.listIterator();
                        while(lit.hasNext()){
                            Object litObj = lit.next();
                            if(litObj instanceof SOAPAddress){
                                SOAPAddress  address =(SOAPAddress)litObj;
                                p.setPortAddress( address.getLocation());
                            }
                        }
                    }
                    wpb.getPorts().add(p);
                }
            }
            // "S" needs at least one port across all services; a WSDL without ports gives "E".
            if(wpb.getPorts().size() !=0){
                wpb.getRmb().setRtnCode("S");
                wpb.getRmb().setRtnMsg("parse wsdl success!");
            }else{
                wpb.getRmb().setRtnCode("E");
                wpb.getRmb().setRtnMsg("解析WSDL失败：目标wsdl找不到对应的port节点内容!");
            }
        }catch (Exception e){
            e.printStackTrace();
            wpb.getRmb().setRtnCode("E");
            wpb.getRmb().setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return wpb;

    }



    /**
     * Name and content of one downloaded file; the name is relative to the work directory and is
     * what the rewritten import attributes refer to.
     */
    public static class ResourceFile{
        private String fileName ;
        private String fileContent;

        public ResourceFile(String fileName, String fileContent) {
            this.fileName = fileName;
            this.fileContent = fileContent;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileContent() {
            return fileContent;
        }

        public void setFileContent(String fileContent) {
            this.fileContent = fileContent;
        }
    }


    /**
     * Loads every .wsdl file in the root file's directory, not only files reachable from the root,
     * which works because each resolve run writes into its own directory; listing order is
     * unspecified.
     */
    public static List<WSDLDocument> getDependWsdlFileURL(URL rootWsdlFileURL) throws Exception {
        File rootWsdlFile = new File(rootWsdlFileURL.toURI());
        List<WSDLDocument> fileUrls = new ArrayList<>();
        for(File file: rootWsdlFile.getParentFile().listFiles()){
            if(file.getAbsolutePath().endsWith(".wsdl")) {
                fileUrls.add(new WSDLDocument(new URL("file:" + file.getAbsolutePath())));
            }
        }
        return fileUrls;
    }

    @Deprecated
    public static Set<String> getSoapOperationsByPort(URL rootWsdlFileURL, String portName) throws Exception{
        if(rootWsdlFileURL == null || portName == null){
            return new HashSet<>();
        }
        List<WSDLDocument> wdocList = getDependWsdlFileURL(rootWsdlFileURL);
        Port port = null;
        for(WSDLDocument wdoc:wdocList){
            Map<String,Service> serviceMap =  wdoc.getDefinitions().getServices();
            if(serviceMap != null){
                Set<String> serviceKeySet = serviceMap.keySet();
                for(String serviceKey:serviceKeySet){
                    Service service = serviceMap.get(serviceKey);
                    port = service.getPort(portName);
                    if(port != null){
                        break;
                    }
                }
            }
            // The inner break only leaves the service loop, so this one stops the document loop
            // once the port is found.
            if(port != null){
                break;
            }
        }
        if(port != null){
            String bindName  = port.getBinding().getLocalName();
            return getSoapOperationsByBinding(wdocList, bindName);
        }else{
            return new HashSet<>();
        }
    }

    /**
     * Union of operation names from every document defining a binding with this local name; the
     * set drops names defined in more than one file.
     */
    public static Set<String> getSoapOperationsByBinding(List<WSDLDocument> wdocList, String bindingName) throws Exception{
        Set<String> operSet = new HashSet<>();
        for(WSDLDocument wdoc:wdocList){
            Binding binding = wdoc.getDefinitions().getBinding(bindingName);
            if( binding != null){
                Map operMap = binding.getBindingOperations();
                if(operMap != null && !operMap.isEmpty()){
                    operSet.addAll(operMap.keySet());
                }
            }
        }
        return operSet;
    }


    /**
     * Null arguments return an empty set before any file is read.
     */
    public static Set<String> getSoapOperationsByBinding(URL rootWsdlFileURL, String bindingName) throws Exception{
        if(rootWsdlFileURL == null || bindingName == null){
            return new HashSet<>();
        }
        List<WSDLDocument> wdocList = getDependWsdlFileURL(rootWsdlFileURL);
        return getSoapOperationsByBinding(wdocList, bindingName);
    }


    /**
     * Returns distinct, non-empty schemaLocation values in document order; if parsing fails, the
     * stack trace is printed and an empty list is returned.
     */
    public static List<String> getWSDLImportXsdList(String wsdlContent) {
        List<String> xsdList = new ArrayList<>();
        try {
            Document wsdlDoc = DomXmlUtils.parseToXML(wsdlContent);
            List<Node> importNodes = getImportXsdNodes(wsdlDoc);
            if (importNodes != null ) {
                Iterator<Node> iptsIters = importNodes.iterator();
                while(iptsIters.hasNext()){
                    Node iptNode = iptsIters.next();
                    String xsdiptName = iptNode.getText();
                    if(xsdiptName != null && xsdiptName.length() > 0 &&!xsdList.contains(xsdiptName) ){
                        xsdList.add(xsdiptName);
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return xsdList;
    }
}
