/*
 * Drives the tasks in-process: each test writes its inputs under a temporary root with write, runs
 * one build target through runTarget with those paths passed as user properties, then reads the
 * produced files back with read and asserts on exact text fragments or on parsed member sets. Some
 * checks call ApplicationLiterals, MergePackageXML.parseXML and ParseObjectsXML.parseXML directly
 * rather than through Ant.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each task through Ant from example/build.xml, as a user does, and checks the rules the
 * tasks rest on.
 */
public class AntTasksTest {
	/**
	 * JUnit makes a fresh directory before each test and deletes it afterwards, so files one test
	 * writes are never seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Properties come as name/value pairs, names at even indexes and values at the following odd
	 * index; an odd count reads past the array and throws ArrayIndexOutOfBoundsException.
	 */
	private static void runTarget(String target, String... properties) {
		File buildFile = new File("example/build.xml");
		Project project = new Project();
		project.setUserProperty("ant.file", buildFile.getAbsolutePath());
		for (int i = 0; i < properties.length; i += 2)
			project.setUserProperty(properties[i], properties[i + 1]);
		// Ant requires init before configureProject, and user properties set first cannot be
		// overridden by property definitions in the build file.
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target);
	}

	/**
	 * Creates any missing parent directories and replaces an existing file, so tests can rewrite a
	 * path to set up a second run.
	 */
	private File write(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(tmp.getRoot(), path).toPath());
	}

	@Test
	public void createPackageXmlFromChangeSummary() throws Exception {
		// Lines are a status letter, spaces and a path, including a blank line, full repository
		// URLs and %20-escaped names, to check that each form maps to a plain member name.
		File log = write("changes.log", "M       src/package.xml\nM       src/classes/Foo.cls\nM       src/classes/Foo.cls-meta.xml\n"
				+ "A       src/pages/My%20Page.page\nA       src/reports/Sales\nA       src/reports/Sales/Pipeline.report\n"
				+ "M       src/documents/Shared/logo.png\nM       src/aura/myCmp/myCmpController.js\n"
				+ "M       src/unknown/readme.txt\n\nD       src/classes/Old.cls-meta.xml\n"
				+ "D       https://svn.example.org/repo/trunk/src/layouts/Account-Account%20Layout.layout\n"
				+ "D       https://svn.example.org/repo/trunk/src/documents/Shared/logo.png\n");
		runTarget("createPackageXml", "svn.diff.log", log.getPath(), "package.out.dir", tmp.getRoot().getPath());

		String deploy = read("deployCodePkg/package.xml");
		assertTrue(deploy.contains("\t\t<members>Foo</members>\n\t\t<name>ApexClass</name>"));
		assertTrue(deploy.contains("\t\t<members>My Page</members>\n\t\t<name>ApexPage</name>"));
		assertTrue(deploy.contains("<members>Sales</members>") && deploy.contains("<members>Sales/Pipeline</members>"));
		assertTrue(deploy.contains("\t\t<members>Shared/logo.png</members>\n\t\t<name>Document</name>"));
		assertTrue(deploy.contains("\t\t<members>myCmp</members>\n\t\t<name>AuraDefinitionBundle</name>"));
		assertFalse(deploy.contains("readme") || deploy.contains("Old"));
		// Counts members as split pieces minus one: Foo, My Page, Sales, Sales/Pipeline,
		// Shared/logo.png and myCmp give 6, so Foo's meta file adds no second Foo and package.xml
		// adds nothing.
		assertEquals(6, deploy.split("<members>").length - 1);

		String destructive = read("removeCodePkg/destructiveChanges.xml");
		assertTrue(destructive.contains("\t<types>\n\t\t<members>Old</members>\n\t\t<name>ApexClass</name>\n\t</types>"));
		assertTrue(destructive.contains("\t\t<members>Account-Account Layout</members>\n\t\t<name>Layout</name>"));
		assertTrue(destructive.contains("\t\t<members>Shared/logo.png</members>\n\t\t<name>Document</name>"));
		assertFalse(destructive.contains("Foo"));
		// With only deletions listed elsewhere, the package beside destructiveChanges.xml must
		// hold no types at all.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n"
				+ "\t<version>34.0</version>\n</Package>", read("removeCodePkg/package.xml"));
	}

	@Test(expected = BuildException.class)
	public void unreadableDescribeLogFailsTheBuild() {
		// The path does not exist, so FileReader throws an IOException that the constructor turns
		// into a BuildException.
		new ApplicationLiterals("stubs/missing.log");
	}

	private static String packageXml(String types) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n" + types
				+ "\t<version>40.0</version>\n</Package>";
	}

	@Test
	public void mergePackageXmlGivesTheUnion() throws Exception {
		File src = write("a/package.xml", packageXml("\t<types>\n\t\t<members>Foo</members>\n\t\t<name>ApexClass</name>\n\t</types>\n"
				+ "\t<types>\n\t\t<members>P</members>\n\t\t<name>ApexPage</name>\n\t</types>\n"));
		File dest = write("b/package.xml", packageXml("\t<types>\n\t\t<members>Bar</members>\n\t\t<members>Foo</members>\n"
				+ "\t\t<name>ApexClass</name>\n\t</types>\n"));
		runTarget("mergePackageXml", "merge.src", src.getPath(), "merge.dest", dest.getPath());

		MergePackageXML merge = new MergePackageXML();
		Map<String, Set<String>> merged = merge.parseXML(dest.getPath());
		// Copying into a TreeMap sorts the type names so the string is stable: Bar from the
		// destination and Foo from both give one ApexClass set, and ApexPage comes only from the
		// source.
		assertEquals("{ApexClass=[Bar, Foo], ApexPage=[P]}", new TreeMap<>(merged).toString());
		// Both inputs carry version 40.0, yet the merged file is written with 35.0.
		assertTrue(read("b/package.xml").contains("<version>35.0</version>"));

		// A destination that does not exist yet is written with the source's members.
		File fresh = new File(tmp.getRoot(), "b/new.xml");
		runTarget("mergePackageXml", "merge.src", src.getPath(), "merge.dest", fresh.getPath());
		assertEquals(merge.parseXML(src.getPath()), merge.parseXML(fresh.getPath()));

		// A destination that can't be parsed fails the build and is left as it was.
		File broken = write("b/broken.xml", packageXml("\t<types>\n\t\t<members>Bar</members>\n").replace("</Package>", ""));
		String before = read("b/broken.xml");
		try {
			runTarget("mergePackageXml", "merge.src", src.getPath(), "merge.dest", broken.getPath());
			fail("merged into a malformed destination");
		} catch (BuildException expected) {
		}
		assertEquals(before, read("b/broken.xml"));
	}

	@Test
	public void objectsGiveOnlyTheirOwnFieldsAndRecordTypes() throws Exception {
		File object = write("Account.object", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<CustomObject xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n"
				+ "<compactLayouts><fullName>Compact</fullName><fields>Name</fields></compactLayouts>\n"
				+ "<fields><fullName>Keep__c</fullName></fields>\n<recordTypes><fullName>Biz</fullName></recordTypes>\n</CustomObject>");
		// The Name field inside compactLayouts is not taken, and each fullName gets the file's
		// base name as prefix, so Keep__c becomes Account.Keep__c.
		assertEquals("{fields=[Account.Keep__c], recordTypes=[Account.Biz]}",
				new TreeMap<>(ParseObjectsXML.parseXML(object.getPath())).toString());
	}

	/**
	 * Builds one permission block with four-space indentation, matching the layout the later
	 * containment checks look for.
	 */
	private static String entry(String type, String child, String name) {
		return "    <" + type + ">\n        <" + child + ">" + name + "</" + child + ">\n        <enabled>true</enabled>\n    </" + type + ">\n";
	}

	@Test
	public void preparePermissionsPrunesMissingComponents() throws Exception {
		write("src/classes/Foo.cls", "");
		write("src/classes/Foo.cls-meta.xml", "");
		write("src/pages/P.page", "");
		write("src/layouts/Account-Account Layout.layout", "");
		write("src/objects/Account.object", "<CustomObject><fields><fullName>Keep__c</fullName></fields>"
				+ "<recordTypes><fullName>Biz</fullName></recordTypes></CustomObject>");
		String body = entry("classAccesses", "apexClass", "Foo") + entry("classAccesses", "apexClass", "Gone")
				+ entry("fieldPermissions", "field", "Account.Keep__c") + entry("fieldPermissions", "field", "Account.Gone__c")
				+ entry("layoutAssignments", "layout", "Account-Account Layout") + entry("layoutAssignments", "layout", "Gone-Gone Layout")
				+ entry("objectPermissions", "object", "Account") + entry("objectPermissions", "object", "Gone__c")
				+ entry("pageAccesses", "apexPage", "P") + entry("pageAccesses", "apexPage", "GonePage")
				+ entry("recordTypeVisibilities", "recordType", "Account.Biz") + entry("recordTypeVisibilities", "recordType", "Account.Gone")
				+ entry("userPermissions", "name", "ApiEnabled");
		write("src/profiles/Admin.profile", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Profile>\n" + body + "</Profile>\n");
		write("src/permissionsets/Ps.permissionset", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PermissionSet>\n" + body + "</PermissionSet>\n");
		runTarget("preparePermissions", "src.folder", new File(tmp.getRoot(), "src").getPath());
		String profile = read("src/profiles/Admin.profile");
		// A second run over already-pruned files must give identical bytes, so pruning is checked
		// to be idempotent.
		runTarget("preparePermissions", "src.folder", new File(tmp.getRoot(), "src").getPath());
		assertEquals(profile, read("src/profiles/Admin.profile"));

		for (String file : new String[] { "src/profiles/Admin.profile", "src/permissionsets/Ps.permissionset" }) {
			String pruned = read(file);
			// Fails if any line between two newlines holds only whitespace, which is what a
			// removed block would leave behind if its line were emptied instead of deleted.
			assertFalse(file + " has blank lines", pruned.matches("(?s).*\\n\\s*\\n.*"));
			assertTrue(pruned.contains("\n    <classAccesses>\n        <apexClass>Foo</apexClass>\n"));
			for (String kept : new String[] { ">Foo<", ">Account.Keep__c<", ">Account-Account Layout<", ">Account<", ">P<", ">Account.Biz<", ">ApiEnabled<" })
				assertTrue(file + " keeps " + kept, pruned.contains(kept));
			// Every entry naming a Gone component has no file or object field behind it in src and
			// must be removed, while userPermissions has no component to check and stays.
			assertFalse(file, pruned.contains("Gone"));
		}
	}
}
