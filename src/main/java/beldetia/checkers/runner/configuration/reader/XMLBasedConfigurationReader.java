package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * An implementation the {@link ConfigurationReader} interface where configuration information is represented by an xml document.
 * An example: <br>
 * <br>
 * <xmp><?xml version="1.0" encoding="UTF-8"?> <checkerlist> <checker> <classname>
 * beldetia.structurecheck.checkers.OverlappingAtomsChecker </classname> </checker> <checker>
 * <classname>beldetia.structurecheck.checkers.OverlappingBondsChecker </classname> </checker>
 * <checker> <classname>beldetia.structurecheck.checkers.StarAtomChecker</classname> </checker>
 * <checker> <classname>beldetia.structurecheck.checkers.AtomValueChecker </classname> </checker>
 * <checker> <classname>beldetia.structurecheck.checkers.QueryAtomChecker</classname>
 * </checker> <checker> <classname>beldetia.structurecheck.checkers.PseudoAtomChecker
 * </classname> </checker> <checker>
 * <classname>beldetia.structurecheck.checkers.QueryBondChecker</classname> </checker> </checkerlist>
 * </xmp>
 */
public final class XMLBasedConfigurationReader implements ConfigurationReader {

    /**
     * Default configuration shema.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/checkers/runner/configuration/reader/resource/checkerconfiguration.xsd";

    /*
     * Inputstream of the xml document.
     */
    private final InputStream inputStream;
    
    /*
     * Checker listed in the configurationfile;
     */
    private List<StructureChecker> checkerList;

    /*
     * SAX handler to process the configuration file
     */
    private XMLBasedConfigurationReaderSAXHandler handler;

    /**
     * Constructs a {@link XMLBasedConfigurationReader} with the specified input stream.
     * 
     * @param inputStream
     *            inputstream to read from.
     */
    public XMLBasedConfigurationReader(final InputStream inputStream) {
        super();
        this.inputStream = inputStream;
    }

    /**
     * Constructs a {@link XMLBasedConfigurationReader} with the specified input stream.
     * 
     * @param inputStream
     *            inputstream to read from.
     * @param handler
     *            the SAX handler.
     */
    public XMLBasedConfigurationReader(final InputStream inputStream, final XMLBasedConfigurationReaderSAXHandler handler) {
        super();
        this.inputStream = inputStream;
        this.handler = handler;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.configuration.reader.ConfigurationReader#getCheckerList()
     */
    public List<StructureChecker> getCheckerList() {
        // Parsed once and cached; later calls return the same list. The input stream is consumed
        // on the first call.
        if (checkerList == null) {
            checkerList = new ArrayList<StructureChecker>();
            
            // Any handler passed to the constructor is replaced here, so the list always gets
            // filled by a new handler.
            this.handler = new XMLBasedConfigurationReaderSAXHandler(checkerList);
            SAXParserFactory factory;
            try {
                factory = SAXParserFactory.newInstance();
                // do not resolve external entities of the configuration document
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
                // Initializing the parser with an xml schema if an xsd file is presented 
                URL schemaUrl = this.getClass().getResource(DEFAULT_CONFIGURATION_SCHEMA);
                // Schema validation runs only if the xsd resource is on the classpath; otherwise
                // the document is parsed unvalidated.
                if (schemaUrl != null) {
                    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                    factory.setSchema(schemaFactory.newSchema(schemaUrl));
                }
                
                SAXParser parser = factory.newSAXParser();
                parser.parse(inputStream, handler);
                
            } catch (SAXException e) {
                // On any parse, validation or I/O failure the list is emptied instead of throwing.
                // This discards checkers added before the error, and the empty list stays cached.
                checkerList.clear();
            } catch (ParserConfigurationException e) {
                checkerList.clear();
            } catch (IOException e) {
                checkerList.clear();
            }            
        }
        return checkerList;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.configuration.reader.ConfigurationReader#getErrorTypeDefaultFixerMap()
     */
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // This reader never supplies default fixers. A new empty map is returned on each call.
        return new HashMap<StructureCheckerErrorType, StructureFixer>();
    }
}
