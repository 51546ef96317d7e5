package com.tellalix;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A server reply: the text of each element that holds no other element, by element name.
 */
public class Response {
    private final Map<String, String> values = new HashMap<>();

    void parseResponseXML(String xml) throws CardEaseXMLResponseException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            NodeList elements = root.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.getElementsByTagName("*").getLength() == 0) {
                    values.put(element.getTagName(), element.getTextContent());
                }
            }
        } catch (Exception ex) {
            throw new CardEaseXMLResponseException("Unable to parse server response", ex);
        }
    }

    /**
     * The value of the named element, or null when the reply has none.
     */
    public String getValue(String name) {
        return values.get(name);
    }
}
