/*
 * Ant task that merges the types and members of one package manifest into another. execute parses
 * both files into maps from type name to member set, mergeXML adds the source members into the
 * destination map, and createPakageXml rewrites the destination file. Sets drop duplicate members,
 * and the written version comes from the packagexml.version property, defaulting to 35.0, not from
 * either input. A missing destination file is written from the source alone, and a missing source
 * leaves the destination's types and members as they were.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MergePackageXML extends Task {
	/**
	 * Despite the names, both hold file paths: parseXML opens them as files and createPakageXml
	 * writes to the destination path itself.
	 */
	String srcPackageXmlDir = null;
	String despackageXmlDir = null;
	String packageXmlName = null,packageXmlVersion;
	public void setSrcPackageXml(String packageUrl) {
		this.srcPackageXmlDir = packageUrl;
	}
	public void setDespackageXmlDir(String durl) {
		this.despackageXmlDir = durl;		
	}
	public void execute() throws BuildException {
		Project project = getProject();
		this.packageXmlVersion = project.getProperty("packagexml.version");
		if(this.packageXmlVersion==null || this.packageXmlVersion.isEmpty())
		{
			this.packageXmlVersion="35.0";
		}
		Map<String, Set<String>> srcPackageXMLMap= parseXML(srcPackageXmlDir);
		Map<String, Set<String>> desPackageXMLMap= parseXML(despackageXmlDir);
		mergeXML(srcPackageXMLMap,desPackageXMLMap);		
		createPakageXml(desPackageXMLMap, despackageXmlDir);
	}

	/**
	 * Returns members by type name, and a missing file gives an empty map. A parse failure fails
	 * the build, so no file is rewritten.
	 */
	public Map<String, Set<String>> parseXML(String packageXmlPath) {
		Map<String, Set<String>> deployMapPackageXml = new HashMap<String, Set<String>>();
	    try {
	      File inputFile = new File(packageXmlPath);
	      if(inputFile.exists()){
		      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		      // External general and parameter entities and external DTDs are switched off for
		      // this parser.
		      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		      dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		      dbFactory.setExpandEntityReferences(false);
		      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		      Document doc = dBuilder.parse(inputFile);
		      doc.getDocumentElement().normalize();
		      
		      NodeList nList = doc.getElementsByTagName("types");
		      
		      String name = "";
		      Set<String> membersSet= new HashSet<String>();
		      for (int temp = 0; temp < nList.getLength(); temp++) {
		         Node nNode = nList.item(temp);
		                 
		         if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		            Element eElement = (Element) nNode;
		            // Only the first name element of each types block is used; a block without one
		            // makes item(0) null and the exception fails the build.
		            name = eElement.getElementsByTagName("name").item(0).getTextContent();
		            // Repeated blocks for one type merge into one set.
		            if(!deployMapPackageXml.containsKey(name))
		            	deployMapPackageXml.put(name, new HashSet<String>());
		            NodeList memberList = eElement.getElementsByTagName("members");
		            for (int temp2 = 0; temp2 < memberList.getLength(); temp2++) {
		            	deployMapPackageXml.get(name).add(memberList.item(temp2).getTextContent());
		            }
		         }
		      }      
	      } 
	    } catch (Exception e) {
	      e.printStackTrace();
	      throw new BuildException(e);
	    }
	    	    
		return deployMapPackageXml;
	}
	
	/**
	 * Changes the destination map in place; for a type it lacks, the source's set object itself is
	 * put in, so both maps then share that set.
	 */
	public void mergeXML(Map<String, Set<String>> srcPackageXMLMap, Map<String, Set<String>> desPackageXMLMap){
		
		for (String type : srcPackageXMLMap.keySet()) {
			if(desPackageXMLMap.containsKey(type)){
				for(String member:srcPackageXMLMap.get(type)){
					desPackageXMLMap.get(type).add(member);
				}
			}
			else
				desPackageXMLMap.put(type, srcPackageXMLMap.get(type));
		   
		}
	}
	/**
	 * Writes in HashMap and HashSet iteration order, so type and member order can differ from the
	 * input files. The old file is deleted and recreated at the same path.
	 */
	public void createPakageXml(Map<String, Set<String>> desPackageXMLMap, String packageXmlUrl)
			throws BuildException {
		String xmlStirng = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n";
		BufferedWriter output = null;
		try {
			String oneType = "";
			for (String type : desPackageXMLMap.keySet()) {
				oneType = "\t<types>"+"\n";
				for (String member : desPackageXMLMap.get(type)) {
					oneType += "\t\t<members>" + member + "</members>"+"\n";
				}
				oneType+=("\t\t<name>" + type + "</name>"+"\n");
				oneType+=("\t</types>\n");
				xmlStirng += oneType;
			}
			xmlStirng += "\t<version>" + packageXmlVersion + "</version>" + "\n";
			xmlStirng+="</Package>";			
			File file = new File(packageXmlUrl);
			if(file.exists())
				file.delete();
			output = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8));
			output.write(xmlStirng);
		} catch (IOException e) {
			e.printStackTrace();
			throw new BuildException(e);
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new BuildException(ex);
			}

		}
	}
}
