/*
 * Builds checkers from SAX events. Starting a checker element clears the class name and opens a
 * new property map, which its property elements fill with name/value pairs. Character text gathers
 * in a buffer, which the end of a classname element takes, trimmed, as the class name. Ending a
 * checker asks the factory for that class with those properties and appends it to the caller's
 * list, so the list keeps document order.
 */
package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a checker list from a checker configuration document: each <code>checker</code> element
 * names its class in <code>classname</code> and may give parameters as
 * <code>&lt;property name="type" value="loose"/&gt;</code>.
 */
public class XMLBasedConfigurationReaderSAXHandler extends DefaultHandler {

    private final List<StructureChecker> checkerList;
    private final StructureCheckerFactory factory = new StructureCheckerFactory();
    private final StringBuilder text = new StringBuilder();
    private String className;
    private Map<String, String> properties;

    /**
     * @param checkerList the list to add the checkers to
     */
    public XMLBasedConfigurationReaderSAXHandler(List<StructureChecker> checkerList) {
        this.checkerList = checkerList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at every start tag means the buffer holds only the text since the last opening
        // tag.
        text.setLength(0);
        if ("checker".equals(qName)) {
            className = null;
            properties = new HashMap<String, String>();
        } else if ("property".equals(qName) && properties != null) {
            properties.put(attributes.getValue("name"), attributes.getValue("value"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("classname".equals(qName)) {
            className = text.toString().trim();
        } else if ("checker".equals(qName) && className != null) {
            try {
                checkerList.add(factory.getChecker(className, properties));
            } catch (IllegalArgumentException e) {
                // Wrapping the factory's rejection stops the parse with the factory's message.
                throw new SAXException(e.getMessage(), e);
            }
        }
    }

    /**
     * A document that breaks the configuration schema is rejected.
     */
    @Override
    public void error(SAXParseException e) throws SAXException {
        // DefaultHandler ignores validation errors by default; rethrowing makes them end the
        // parse.
        throw e;
    }
}
