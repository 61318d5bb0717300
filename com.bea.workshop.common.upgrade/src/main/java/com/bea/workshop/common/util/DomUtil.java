/*
 * Reads XML through the JDK's DOM parser: root parses a whole document from a Reader and turns any
 * parse, read or parser setup failure into XmlParseException, and the element helpers then walk
 * only the direct children of an element, never its deeper descendants.
 */
package com.bea.workshop.common.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for reading XML documents through DOM.
 */
public final class DomUtil {

    /**
     * Parses the document read from <code>reader</code> and returns its root element.
     * @throws XmlParseException if the text is not well-formed XML
     */
    public static Element root(Reader reader) throws XmlParseException {
        try {
            // A new factory is made per call, with its default settings.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(reader)).getDocumentElement();
        } catch (SAXException e) {
            throw new XmlParseException(e);
        } catch (IOException e) {
            throw new XmlParseException(e);
        } catch (ParserConfigurationException e) {
            throw new XmlParseException(e);
        }
    }

    /**
     * Returns the child elements of <code>parent</code> with the specified name, in document order.
     */
    public static List<Element> elements(Element parent, String name) {
        // An element with no matching children yields an empty list, never null.
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, comment and other non-element nodes are skipped; getNodeName is the qualified
            // name, so a prefixed element only matches a name with the same prefix.
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                result.add((Element)n);
            }
        }
        return result;
    }

    /**
     * Returns the first child element of <code>parent</code> with the specified name, or
     * <code>null</code> if there is none.
     */
    public static Element element(Element parent, String name) {
        List<Element> elements = elements(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }
}
