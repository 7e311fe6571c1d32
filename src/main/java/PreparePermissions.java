/*
 * An Ant task that prunes profile and permission-set XML so that it grants access only to
 * components found in the source tree. For each metadata kind, execute collects component names,
 * either from file names in a folder or, for fields and record types, through ParseObjectsXML over
 * the objects folder. checkPermissions then rewrites every file under profiles and permissionsets
 * in place, deleting entries whose name is not in that set. Kinds run one after another, so each
 * pass reads the files the previous pass wrote.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * srcFolderPath must be set through its Ant attribute setter before execute runs; every folder is
 * resolved beneath it.
 */
public class PreparePermissions extends Task {
	private String srcFolderPath = null;

	public void setSrcFolderPath(String srcFolderPath) {
        this.srcFolderPath = srcFolderPath;
    }
	
	/**
	 * The six file-based kinds run first, then fields and record types; any exception is printed
	 * and rethrown as BuildException, which fails the build.
	 */
	public void execute() throws BuildException {
        try {
            checkForAccess("classes", "classAccesses", "apexClass");
            checkForAccess("pages", "pageAccesses", "apexPage");
            checkForAccess("applications", "applicationVisibilities", "application");
            checkForAccess("layouts", "layoutAssignments", "layout");
            checkForAccess("tabs", "tabVisibilities", "tab");
            checkForAccess("objects", "objectPermissions", "object");
            checkForFLSandRecordTypes();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}
	
	/**
	 * Field and record type names are unioned across every object file, so an entry survives if
	 * any object declares that name.
	 */
	public void checkForFLSandRecordTypes() throws Exception {
		File folder = new File(srcFolderPath + "/" + "objects");
    	if (folder.exists()) {
    		File[] listOfFiles = folder.listFiles();
    		HashSet<String> fieldsSet = new HashSet<String>();
    		HashSet<String> recordTypesSet = new HashSet<String>();
    		for (File file : listOfFiles) {
    			if (file.isFile()) {		      		
    		   		Map<String, HashSet<String>> itemsByCompoentName = ParseObjectsXML.parseXML(file.getPath());
    		   		if (itemsByCompoentName.containsKey("fields")) {
		    		   	HashSet<String> fieldsSetTemp = itemsByCompoentName.get("fields");
		    		   	if (fieldsSetTemp != null && fieldsSetTemp.size() > 0) {
		    		   		fieldsSet.addAll(fieldsSetTemp);
		    		   	}
		    		}
    		   		
    		   	if (itemsByCompoentName.containsKey("recordTypes")) {
		    		   	HashSet<String> recordTypesSetTemp = itemsByCompoentName.get("recordTypes");
		    		   	if (recordTypesSetTemp != null && recordTypesSetTemp.size() > 0) {
		    		   		recordTypesSet.addAll(recordTypesSetTemp);
		    		   	}
    		   	}
    		   }
    		}
    		
    		// Pruning runs only for a non-empty set, so when no object declares fields, existing
    		// fieldPermissions are kept rather than all stripped.
    		if (fieldsSet != null && fieldsSet.size() > 0) {
    			checkPermissions(fieldsSet, "fieldPermissions", "field");
    		}
    		
    		if (recordTypesSet != null && recordTypesSet.size() > 0) {
    			checkPermissions(recordTypesSet, "recordTypeVisibilities", "recordType");
    		}
    	}
	}
	
	/**
	 * The component name is the file name up to its last dot, e.g. "MyPage.page" gives "MyPage"
	 * and "a.b.cls" gives "a.b"; names ending in ".xml" and names without a dot after the first
	 * character are skipped.
	 */
	public void checkForAccess(String folderName, String profileItemName, String actualItemName) {
		File folder = new File(srcFolderPath + "/" + folderName);
    	if (folder.exists()) {
    		File[] listOfFiles = folder.listFiles();
    		HashSet<String> componentNames = new HashSet<String>();
    		String filename = "";
    		
    		for (File file : listOfFiles) {
    			if (file.isFile()) {
    				filename = file.getName();
    				if (filename.indexOf(".") > 0 && !filename.endsWith(".xml")) {
    					filename = filename.substring(0, filename.lastIndexOf("."));
    					componentNames.add(filename);
    				}	      		
    		   }
    		}
    		
    		// An empty set is not passed on, since it would remove every entry of this kind from
    		// every profile.
    		if (componentNames.size() > 0) {
    			try {
					checkPermissions(componentNames, profileItemName, actualItemName);
				} catch (Exception e) {
					System.out.println(e);		
					throw new BuildException(e);
				}
    		}
    		
    	}		
	}
	
	/**
	 * The same name set is applied to profiles and to permission sets; a missing folder is simply
	 * skipped inside cleanPermissions.
	 */
	private void checkPermissions(HashSet<String> itemSet, String profileItemName, String actualItemName) throws Exception {		
		File folder = new File(srcFolderPath + "/profiles");
		cleanPermissions(itemSet, profileItemName, actualItemName, folder);
		
		folder = new File(srcFolderPath + "/permissionsets");
		cleanPermissions(itemSet, profileItemName, actualItemName, folder);
	}
	
  	/**
  	 * Each file is parsed, pruned and written back over itself; external entities are disabled and
  	 * entity references left unexpanded while parsing.
  	 */
  	public void cleanPermissions(HashSet<String> itemSet, String profileItemName, String actualItemName, File folder) throws Exception {
  		if (folder.exists()) {
      		File[] listOfFiles = folder.listFiles();
      		for (File file : listOfFiles) {
      			if (file.isFile()) {
	      			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        		dbf.setValidating(false);
	        		dbf.setIgnoringElementContentWhitespace(true);
	        		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        		dbf.setExpandEntityReferences(false);
	        		DocumentBuilder db = dbf.newDocumentBuilder();
	        		Document doc = db.parse(new FileInputStream(file));
	        		// The whitespace between elements is dropped, so removed entries leave no blank
	        		// lines and layout comes from the transformer's indenting alone.
	        		NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//*[*]/text()[normalize-space()='']", doc, XPathConstants.NODESET);
	        		for (int i = 0; i < blanks.getLength(); i++)
	        			blanks.item(i).getParentNode().removeChild(blanks.item(i));
	        		
	        		// Remove entries that refer to components not present in the source folder
	        		NodeList nList = doc.getElementsByTagName(profileItemName);
	        	  	// getElementsByTagName returns a live list that shrinks when a node is
	        	  	// removed, so temp is stepped back to revisit the same index. With entries [A,
	        	  	// B, C] and B absent, B goes at index 1, the list becomes [A, C], and the loop
	        	  	// checks index 1 again, reaching C.
	        	  	for (int temp = 0; temp < nList.getLength(); temp++) {
	        			Node nNode = nList.item(temp);
	                	Element element = (Element)nNode;
	                	// Each entry is expected to hold an actualItemName child; only the first
	                	// match is read, with surrounding whitespace trimmed before the lookup.
	                	String name = element.getElementsByTagName(actualItemName).item(0).getTextContent().trim();
	                  
	                  	if (!itemSet.contains(name)) {
	                  		nNode.getParentNode().removeChild(nNode);
	                  		--temp;
	                  	}
	                }
	        	  	
	        	  	// Merges any adjacent text nodes left behind by the removals before
	        	  	// serializing.
	        	  	doc.normalize();     
              
	        	  	prettyPrint(doc, file.getPath());
      			}
      		}
      		
  		}
  	}
  	
  	/**
  	 * Overwrites the file at path with the document serialized as indented UTF-8, marking it
  	 * standalone first.
  	 */
  	public static final void prettyPrint(Document doc, String path) throws Exception {
    	TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        doc.setXmlStandalone(true);
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(path));
        transformer.transform(source, result);
    }

}
