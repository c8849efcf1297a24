/*
 * Reads a flat XML document into a map from tag name to trimmed text.
 */
package com.service;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class ParseXmlService {

	/** Each child element of the root (version, versionName, name, url) by tag name. */
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Only direct element children of the root count, and text and comment nodes are
			// skipped. A nested tag's text is merged into its parent's value, and a repeated tag
			// keeps its last value.
			if (n.getNodeType() == Node.ELEMENT_NODE) map.put(n.getNodeName(), n.getTextContent().trim());
		}
		return map;
	}
}
