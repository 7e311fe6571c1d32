/*
 * Ant task that turns an SVN-style change log into Salesforce metadata manifests. execute loads
 * build properties and the describe maps, parseTheSVNDiffLogs groups changed paths by the first
 * letter of each line's status, getFileName reduces each path to a name whose last dot-part hints
 * at its type, and preparePackageXmlMap resolves those hints to type names before the writers emit
 * XML. Added and modified names go to a package.xml in the deploy folder, and deleted names go to
 * a destructive-changes file beside a version-only package.xml in the remove folder. The describe
 * maps start empty, so every lookup misses until execute fills them.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class CreatePackgeXML extends Task {
	/**
	 * Path of the change log that execute hands to parseTheSVNDiffLogs.
	 */
	String svnDiffLogUrl = null;
	/**
	 * Base folder; the deploy and remove subfolder names from the build properties are appended to
	 * it.
	 */
	String packageXmlUrl = null;
	/**
	 * All filled from project properties at the start of execute, so the writers see null names if
	 * called without it.
	 */
	String describelogName, deploycodepkgFolderName, removecodepkgpkgFolderName, destructiveChangesXmlName, packageXmlName,packageXmlVersion;
	public void setPackageXmlUrl(String packageUrl) {
		this.packageXmlUrl = packageUrl;
	}

	public void setSvnDiffLogUrl(String logurl) {
		this.svnDiffLogUrl = logurl;		
	}

	/**
	 * Describe entries indexed by file suffix and by directory name, read by getFileName,
	 * preparePackageXmlMap and both writers.
	 */
	public  Map<String, Describe> describBySuffix;
	public  Map<String, Describe> describByDirName;

	public CreatePackgeXML() {
		super();
		describBySuffix = new HashMap<String, Describe>();
		describByDirName = new HashMap<String, Describe>();
	}

	public void execute() throws BuildException {
		Project project = getProject();
		describelogName = project.getProperty("sf.describe.log.name");
		deploycodepkgFolderName = project.getProperty("sf.deploycodepkg.fld.name");
		removecodepkgpkgFolderName = project.getProperty("sf.removecodepkg.fld.name");
		destructiveChangesXmlName = project.getProperty("destructiveChanges.packagexml.name");
		packageXmlName = project.getProperty("packagexml.name");
		packageXmlVersion = project.getProperty("packagexml.version");
		if(packageXmlVersion==null || packageXmlVersion.isEmpty())
		{
			packageXmlVersion="34.0";
		}
		// The describe log sits in the folder named by ant.external.lib, e.g. '/opt/lib' and
		// 'describe.log' give '/opt/lib/describe.log'.
		String describeLog=project.getProperty("ant.external.lib")+"/"+describelogName;
			
		ApplicationLiterals appLiteral = new ApplicationLiterals(describeLog);		 
		describBySuffix=appLiteral.getDescribeDataByKey("Suffix");
		describByDirName=appLiteral.getDescribeDataByKey("DirName");
		
		Map<String, HashSet<String>> fileNameByType = parseTheSVNDiffLogs(svnDiffLogUrl);
		Map<String, List<String>> deployMapPackageXml = new HashMap<String, List<String>>();
		Map<String, List<String>> undeployMapPackageXml = new HashMap<String, List<String>>();
		
		Map<String, List<String>> rollbackDeployMapPackageXml = new HashMap<String, List<String>>();
		Map<String, List<String>> roolbackUndeployMapPackageXml = new HashMap<String, List<String>>();
		
		
		// A status key can exist with an empty set, because parseTheSVNDiffLogs adds the key
		// before deciding whether to keep the name, hence the size check.
		if (fileNameByType.containsKey("M") && fileNameByType.get("M") != null && fileNameByType.get("M").size() > 0) {
			preparePackageXmlMap(fileNameByType.get("M"), deployMapPackageXml);
			preparePackageXmlMap(fileNameByType.get("M"), rollbackDeployMapPackageXml);
		}
		if (fileNameByType.containsKey("A") && fileNameByType.get("A") != null && fileNameByType.get("A").size() > 0) {
			preparePackageXmlMap(fileNameByType.get("A"), deployMapPackageXml);
			preparePackageXmlMap(fileNameByType.get("A"), roolbackUndeployMapPackageXml);
		}
		if (fileNameByType.containsKey("D") && fileNameByType.get("D") != null && fileNameByType.get("D").size() > 0) {
			preparePackageXmlMap(fileNameByType.get("D"), undeployMapPackageXml);
			preparePackageXmlMap(fileNameByType.get("D"), rollbackDeployMapPackageXml);			
		}
		// A file is written only when its map holds at least one type, so a log with only
		// deletions leaves the deploy folder untouched.
		if(!deployMapPackageXml.isEmpty())
			createPakageXml(deployMapPackageXml, packageXmlUrl+"/"+deploycodepkgFolderName);
		if(!undeployMapPackageXml.isEmpty())
			createDestructivePakageXml(undeployMapPackageXml, packageXmlUrl+"/"+removecodepkgpkgFolderName);		
	}

	/**
	 * Only the first character of each line's first token is kept as the key, so 'A
	 * src/classes/Foo.cls' stores 'Foo.cls' under 'A' when suffix cls maps to directory classes.
	 * Read and mapping failures become a BuildException.
	 */
	public Map<String, HashSet<String>> parseTheSVNDiffLogs(String svnDiffLogUrl) throws BuildException {
		Map<String, HashSet<String>> fileNameByType = new HashMap<String, HashSet<String>>();
		BufferedReader br = null;
		String line, fileName, type = null, fullPath = null;
		StringTokenizer st;
		try {
			br = new BufferedReader(new FileReader(svnDiffLogUrl));
			line = br.readLine();
			while (line != null) {
				st = new StringTokenizer(line);
				if (st != null && st.hasMoreTokens()) {
					type = st.nextToken();
					// The path is everything after the token, trimmed only at its ends, so spaces
					// inside a path survive.
					if (line.length() > type.length())
						fullPath = line.substring(type.length()).trim();
					if (type != null && type.length() > 0)
						type = type.substring(0, 1);
					fileName = getFileName(fullPath);
					if (!fileNameByType.containsKey(type))
						fileNameByType.put(type, new HashSet<String>());
					if(fileName != null && fileName!="")
						fileNameByType.get(type).add(fileName);
				}
				line = br.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new BuildException(ex);
			}
		}

		return fileNameByType;
	}

	/**
	 * Every file of one bundle collapses to one name, e.g. 'src/aura/MyCmp/MyCmpController.js'
	 * gives 'MyCmp.AuraDefinitionBundle'; a path without '/aura/' gives an empty string.
	 */
	public String getAuraBundleDefinitionName(String pathName) {
		String fileName = "";
		if (pathName.contains("/aura/")) {
			fileName = (pathName.split("/aura/")[1].split("/")[0]) + ".AuraDefinitionBundle";
		}
		return fileName;
	}

	
	
	/**
	 * Returns a name whose last dot-part tells preparePackageXmlMap how to classify it: a known
	 * suffix, AuraDefinitionBundle, fld for folders or doctype for files inside folders. An empty
	 * result means no metadata name was found.
	 */
	public String getFileName(String pathName) {

		
		if (pathName.contains("/aura/")) {
			return getAuraBundleDefinitionName(pathName);
		}
		
		String fileName = "";
		String fileExtenstion = "";
	
		// A companion file maps to the same name as its source, e.g. 'Foo.cls-meta.xml' becomes
		// 'Foo.cls', so the set in parseTheSVNDiffLogs stores it once.
		if (pathName.endsWith("-meta.xml")) {
			pathName = pathName.replace("-meta.xml", "");

		}
	
		// With no dot, lastIndexOf gives -1 and the whole path is looked up as the extension.
		int i = pathName.lastIndexOf('.');		
		fileExtenstion = pathName.substring(i + 1);
	
		System.out.println("fileExtenstion"+fileExtenstion);
		if (describBySuffix.containsKey(fileExtenstion)){	
			String folderName= describBySuffix.get(fileExtenstion).DirName+"/";
			// split takes a regular expression, and the name is the text after the first
			// occurrence of the directory, e.g. 'src/classes/Foo.cls' with directory classes gives
			// 'Foo.cls'. A path without that directory leaves the name empty.
			String[] splits = pathName.split(folderName);
			if(splits.length>1)
			     fileName=splits[1];
			
		} else {
			int j = 0;
			
			if (pathName.lastIndexOf("/") != -1) {
				j = pathName.lastIndexOf("/");
				String endingWith = pathName.substring(j + 1);
				String pathwithOutFolderName = pathName.substring(0, j);
				
				// names ending in ".doctype" or ".fld" are decoded again in preparePackageXmlMap
				if (endingWith.contains(".")) {
					// With fewer than two slashes before the file name, as in "src/package.xml",
					// dirName is "" and the name is dropped. ".../documents/MyFolder/logo.png" gives
					// "MyFolder/logo.png.documents.doctype" when the describe entry for
					// "documents" has the suffix text "null".
					String folderName = pathwithOutFolderName.substring(pathwithOutFolderName.lastIndexOf("/") + 1);				
					String afterremovingFolderName= pathwithOutFolderName.substring(0,Math.max(0, pathwithOutFolderName.lastIndexOf("/")));
					String dirName = afterremovingFolderName.substring(afterremovingFolderName.lastIndexOf("/")+ 1);
					if (describByDirName.containsKey(dirName) && describByDirName.get(dirName).Suffix.equalsIgnoreCase("null")) {
						fileName = folderName + "/" + endingWith + "." + dirName + ".doctype";						
					}						
				} else {
					// A last segment without a dot is read as a folder, e.g. 'src/email/Invoices'
					// gives 'Invoices.email.fld' when the entry for email is InFolder with suffix
					// email; otherwise the name stays empty.
					String DirName= pathwithOutFolderName.substring(pathwithOutFolderName.lastIndexOf("/") + 1);
					if (describByDirName.containsKey(DirName) && describByDirName.get(DirName).InFolder) {
						fileName = endingWith + "." + describByDirName.get(DirName).Suffix +".fld";
					}	
				}
				
			}
		}		
		return fileName;
	}

	/**
	 * Appends to packageXmlMap, so several calls can fill one map. After the fld and doctype
	 * unwrapping, a name whose extension is neither a known suffix nor AuraDefinitionBundle is
	 * dropped.
	 */
	public void preparePackageXmlMap(HashSet<String> files, Map<String, List<String>> packageXmlMap) {
		String extension = "",packgeXmlType="";
		for (String fileName : files) {
			int i = fileName.lastIndexOf('.');
			extension= fileName.substring(i + 1);
			// E.g. 'Invoices.email.fld' leaves extension email and member 'Invoices', which then
			// resolves through the suffix map below.
			if(extension.equalsIgnoreCase("fld")){
			  //removing the .fld
				String filenamewitoutfld=fileName.replace(".fld", "");
			  //finidng the last index of .
				i=filenamewitoutfld.lastIndexOf('.');
			  //extracting the folder  extension	
				extension=filenamewitoutfld.substring(i+1);
			  //extracting the folderfileName
			 	fileName=filenamewitoutfld.substring(0,i);
			}
			else if(extension.equalsIgnoreCase("doctype")){
				//removing the .doctype
					String filenamewithoutdoctype=fileName.replace(".doctype", "");
				  //finidng the last index of .
					i=filenamewithoutdoctype.lastIndexOf('.');
				  //extracting the directory name	
					String dirName=filenamewithoutdoctype.substring(i+1);
				  //extracting the folderfileName
				 	fileName=filenamewithoutdoctype.substring(0,i);					 	
				 	// getFileName only builds doctype names for directories found in
				 	// describByDirName, so 'MyFolder/logo.png.documents.doctype' files
				 	// 'MyFolder/logo.png' under the documents entry's type.
				 	packgeXmlType=describByDirName.get(dirName).XMLName;
				 	
				 	if (!packageXmlMap.containsKey(packgeXmlType))
						packageXmlMap.put(packgeXmlType, new ArrayList<String>());
					packageXmlMap.get(packgeXmlType).add(fileName);
					
					continue;					 	
			}
				
			if(describBySuffix.containsKey(extension)){
				packgeXmlType = describBySuffix.get(extension).XMLName;

				if (!packageXmlMap.containsKey(packgeXmlType))
					packageXmlMap.put(packgeXmlType, new ArrayList<String>());
				// Members keep their extension here, e.g. 'Foo.cls'; the writers cut it off when
				// they emit the members.
				packageXmlMap.get(packgeXmlType).add(fileName);
			}
			else if (extension.equalsIgnoreCase("AuraDefinitionBundle")) {
				packgeXmlType = "AuraDefinitionBundle";
				
				if (!packageXmlMap.containsKey(packgeXmlType))
					packageXmlMap.put(packgeXmlType, new ArrayList<String>());
				// 'MyCmp.AuraDefinitionBundle' is stored as 'MyCmp'.
				packageXmlMap.get(packgeXmlType).add(fileName.substring(0, fileName.lastIndexOf(".")));
			}
		}

	}

	/**
	 * Emits one types block per map key in HashMap iteration order, which is not fixed. Each
	 * member is URL-decoded and cut at its last dot when the text after it is a known suffix, e.g.
	 * 'My%20Page.page' gives 'My Page' if page is known. The folder is created when missing and
	 * the file named by packageXmlName in it is overwritten.
	 */
	public void createPakageXml(Map<String, List<String>> deployMapPackageXml, String packageXmlUrl)
			throws BuildException {
		String xmlStirng = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n", extn=null;
		BufferedWriter output = null;
		try {
			String oneType = "";
			for (String type : deployMapPackageXml.keySet()) {
				oneType = "\t<types>"+"\n";
				for (String member : deployMapPackageXml.get(type)) {
					member = URLDecoder.decode(member, "UTF-8");
					extn = member.substring(member.lastIndexOf('.')+1);
					oneType += ("\t\t<members>" + (member.lastIndexOf('.')!=-1 && describBySuffix.containsKey(extn) ?member.substring(0, member.lastIndexOf('.')):member) + "</members>"+"\n");
				}
				
				oneType+=("\t\t<name>" + type + "</name>"+"\n");
				oneType+=("\t</types>\n");
				xmlStirng += oneType;
			}
			xmlStirng += "\t<version>" + packageXmlVersion + "</version>" + "\n";
			xmlStirng+="</Package>";
			Path to = Paths.get(packageXmlUrl);
			if (!Files.exists(to)) {
				Files.createDirectories(to);
			}
			File file = new File(packageXmlUrl + "/" + packageXmlName);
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

	/**
	 * Both files go into one folder, the deletion list under destructiveChangesXmlName and the
	 * version-only manifest under packageXmlName. All XML is built before any file is opened.
	 */
	public void createDestructivePakageXml(Map<String, List<String>> deployMapPackageXml, String destructiveXmlFolderPath)
			throws BuildException {
		String destpackagxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n";	
		destpackagxml += "\t<version>" + packageXmlVersion + "</version>" + "\n";		
		destpackagxml+="</Package>";		
		
		String xmlStirng = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n";
		String oneType = "";
		for (String type : deployMapPackageXml.keySet()) {

			oneType = "\t<types>"+"\n";
			for (String member : deployMapPackageXml.get(type)) {
				// Named as in createPakageXml: decoded, and the extension cut only when it is a
				// known suffix, so "Foo.cls" gives "Foo" and "MyFolder/logo.png" stays whole.
				member = URLDecoder.decode(member, StandardCharsets.UTF_8);
				oneType += ("\t\t<members>" +  (member.lastIndexOf('.')!=-1 && describBySuffix.containsKey(member.substring(member.lastIndexOf('.')+1))?member.substring(0, member.lastIndexOf('.')):member) + "</members>"+"\n");
				
			}
			oneType+=("\t\t<name>" + type + "</name>"+"\n");			
			oneType+=("\t</types>\n");
			xmlStirng += oneType;
		}
		xmlStirng += "\t<version>" + packageXmlVersion + "</version>" + "\n";
		xmlStirng+="</Package>";
		BufferedWriter output = null;
		BufferedWriter packxmloutput = null;
		try {
			Path to = Paths.get(destructiveXmlFolderPath);
			if (!Files.exists(to)) {
				Files.createDirectories(to);
			}
			File file = new File(destructiveXmlFolderPath + "/" + destructiveChangesXmlName);
			output = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8));
			output.write(xmlStirng);
			
			// an empty package.xml accompanies the destructive changes file
			File packagexml = new File(destructiveXmlFolderPath + "/" + packageXmlName);
			packxmloutput = new BufferedWriter(new FileWriter(packagexml, StandardCharsets.UTF_8));
			packxmloutput.write(destpackagxml);
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new BuildException(e);
		} finally {
			try {
				if (output != null)
					output.close();
				if (packxmloutput != null)
					packxmloutput.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new BuildException(ex);
			}

		}
	}
}
