package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the MMFF94 parameter file, an XML document whose elements (bond, angle, vdw, ...)
 * each hold one parameter entry in their attributes.
 */
public class XMLParser {

    /** The parameter file shipped with the force field. */
    public static final String PARAMETER_RESOURCE = "mmff94.xml";

    private final Document doc;

    /**
     * Reads the shipped parameter file.
     * @throws MMFF94Exception if it can't be read
     */
    public XMLParser() throws MMFF94Exception {
        // The name is relative, so the file is looked up in this class's package; the stream is
        // closed on every path.
        try (InputStream in = XMLParser.class.getResourceAsStream(PARAMETER_RESOURCE)) {
            if (in == null) {
                throw new MMFF94Exception("MMFF94 parameter file " + PARAMETER_RESOURCE + " not found");
            }
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (MMFF94Exception e) {
            // Rethrown as is so the not-found message isn't wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new MMFF94Exception("Can't read the MMFF94 parameters: " + e);
        }
    }

    /** @return the entries of the given kind */
    public NodeList readParameters(String kind) {
        // Never null; an empty list when the file has no such entries.
        return doc.getElementsByTagName(kind);
    }
}
