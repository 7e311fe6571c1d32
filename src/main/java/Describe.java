/**
 * One entry of the describe log: a metadata type with its directory, file suffix and whether its
 * components live in folders.
 */
public class Describe {
	public String XMLName, DirName, Suffix;
	public boolean InFolder;
}
