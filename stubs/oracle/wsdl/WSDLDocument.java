// Stand-in for Oracle's WSDL parser (oracle.wsdl, orawsdl.jar), which is not served:
// the members the project calls, handing on to wsdl4j.
package oracle.wsdl;

import java.io.StringReader;
import java.net.URL;

import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensionDeserializer;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import com.ibm.wsdl.extensions.schema.SchemaConstants;

import oracle.wsdl.internal.Definitions;

/**
 * A parsed WSDL document.
 */
public class WSDLDocument {

    private final Definitions definitions;

    /**
     * Parses WSDL text. Imports are not followed and schemas are kept unparsed: the text has no
     * base to resolve their references against.
     */
    public WSDLDocument(String wsdlText) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(wsdlText)));
        WSDLReader reader = newReader();
        reader.setFeature("javax.wsdl.importDocuments", false);
        ExtensionRegistry registry = WSDLFactory.newInstance().newPopulatedExtensionRegistry();
        registry.registerDeserializer(Types.class, SchemaConstants.Q_ELEM_XSD_2001, new UnknownExtensionDeserializer());
        reader.setExtensionRegistry(registry);
        this.definitions = new Definitions(reader.readWSDL(null, doc));
    }

    /**
     * Parses the WSDL at the URL, with the documents it imports.
     */
    public WSDLDocument(URL wsdlUrl) throws Exception {
        this.definitions = new Definitions(newReader().readWSDL(wsdlUrl.toString()));
    }

    private static WSDLReader newReader() throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        return reader;
    }

    public Definitions getDefinitions() {
        return definitions;
    }

    public String getWSDLNamespaceURI() {
        return "http://schemas.xmlsoap.org/wsdl/";
    }

    public String getSOAPNamespaceURI() {
        return "http://schemas.xmlsoap.org/wsdl/soap/";
    }
}
