package ai.core.converters;

import weka.core.converters.ArffLoader;

/**
 * Finds the loader of a file by its extension: Weka's ARFF loader, for .arff and .arff.gz files. (Weka's own
 * ConverterUtils would discover every converter through its package manager, which writes to the home folder.)
 */
public class ConverterUtils {

	/** The loader for the file, or null if it is no ARFF file. */
	public static AbstractFileLoader getLoaderForFile(String filename) {
		ArffLoader loader = new ArffLoader();
		for (String extension : loader.getFileExtensions())
			if (filename.endsWith(extension))
				return new AbstractFileLoader(loader);
		return null;
	}
}
