/*
 * Static helper that reads an object definition XML file and collects the full names of its
 * top-level fields and record types, each prefixed with the object name from the file name. E.g.
 * 'Account.object' with a field named Status__c yields 'Account.Status__c'. The result maps
 * 'fields' and 'recordTypes' to those sets, and a key is present only when its set is non-empty;
 * any parse error becomes a BuildException.
 */
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseObjectsXML {

	public static Map<String, HashSet<String>> parseXML(String objectXmlPath) {
		Map<String, HashSet<String>> itemsByCompoentName = new HashMap<String, HashSet<String>>();
		try {
			File inputFile = new File(objectXmlPath);
			String filename = inputFile.getName();

			// Everything from the last dot on is cut, so 'Account.object' gives 'Account'; a file
			// name with no dot makes substring throw, which also ends as a BuildException.
			filename = filename.substring(0, filename.lastIndexOf("."));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);

			doc.getDocumentElement().normalize();

			HashSet<String> fields = getAllValues("fields", "fullName", doc, filename + ".");
			if (fields != null && fields.size() > 0)
				itemsByCompoentName.put("fields", fields);
			HashSet<String> recordTypes = getAllValues("recordTypes", "fullName", doc, filename + ".");
			if (recordTypes != null && recordTypes.size() > 0)
				itemsByCompoentName.put("recordTypes", recordTypes);

		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}

		return itemsByCompoentName;
	}

	/**
	 * Adds prefix plus the text of the first tagValueName element under each matching tagName
	 * element. Returns an empty set, never null, when nothing matches.
	 */
	public static HashSet<String> getAllValues(String tagName, String tagValueName, Document doc, String prefix) {

		Element eElement;
		NodeList nList = doc.getElementsByTagName(tagName);

		String name = "";
		HashSet<String> values = new HashSet<String>();
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp);

			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				eElement = (Element) nNode;
				// only direct children of the object root, not nested elements with the same tag
				if (eElement.getParentNode().getNodeName().equals("CustomObject")) {
					// A matching element without a tagValueName child makes item(0) null and the
					// call throws.
					name = eElement.getElementsByTagName(tagValueName).item(0).getTextContent();
					values.add(prefix + name);
				}
			}

		}

		return values;
	}

}
