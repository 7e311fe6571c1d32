import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Reads the result file of the metadata describe call: entries separated by lines of asterisks,
 * each entry lines of "Key: Value" such as "XMLName: ApexClass" or "Suffix: cls". Lines outside
 * an entry with an XMLName are passed over.
 */
public class ApplicationLiterals {
	private List<Map<String, String>> entries = new ArrayList<Map<String, String>>();

	public ApplicationLiterals(String describeLogPath) throws BuildException {
		try (BufferedReader br = new BufferedReader(new FileReader(describeLogPath))) {
			Map<String, String> entry = new HashMap<String, String>();
			String line = br.readLine();
			while (line != null) {
				int i = line.indexOf(": ");
				if (line.startsWith("*")) {
					entry = new HashMap<String, String>();
				} else if (i > 0) {
					if (entry.isEmpty())
						entries.add(entry);
					entry.put(line.substring(0, i).trim(), line.substring(i + 2).trim());
				}
				line = br.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	/**
	 * Returns the entries by the value of the given key, e.g. "Suffix" maps "cls" to ApexClass.
	 * A later entry with the same value replaces an earlier one.
	 */
	public Map<String, Describe> getDescribeDataByKey(String key) {
		Map<String, Describe> describeByKey = new HashMap<String, Describe>();
		for (Map<String, String> entry : entries) {
			if (!entry.containsKey("XMLName"))
				continue;
			Describe describe = new Describe();
			describe.XMLName = entry.get("XMLName");
			describe.DirName = entry.get("DirName");
			describe.Suffix = entry.get("Suffix");
			describe.InFolder = Boolean.parseBoolean(entry.get("InFolder"));
			describeByKey.put(entry.get(key), describe);
		}
		return describeByKey;
	}
}
