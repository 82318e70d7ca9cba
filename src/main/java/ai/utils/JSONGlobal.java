/*
 * Shared constants for JSON data files: a temporary directory, two base file names and the .json
 * suffix.
 */
package ai.utils;

/**
* 
* <p>
* JsonGlobal
* </p>
* 
*/
public class JSONGlobal {

	//Base
	public final static String  TEMP_JSON_DIR = "/jsonData";
	
	public final static String ALL_NODE_JSON = "allNodes";
	
	public final static String ASPECT_NAME_JSON = "apectNames";

	
	//suffix json
	public final static String FILE_SUFFIX=".json";
}
