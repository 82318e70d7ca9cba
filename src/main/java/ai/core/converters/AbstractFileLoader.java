package ai.core.converters;

import java.io.File;
import java.io.IOException;

import ai.core.Instances;

/**
 * A file loader handing on to the Weka loader of the file's type.
 */
public class AbstractFileLoader implements FileSourcedConverter {
	private final weka.core.converters.AbstractFileLoader loader;

	AbstractFileLoader(weka.core.converters.AbstractFileLoader loader) {
		this.loader = loader;
	}

	public Instances getDataSet() throws IOException {
		return new Instances(loader.getDataSet());
	}

	@Override
	public File retrieveFile() {
		return loader.retrieveFile();
	}

	@Override
	public void setFile(File file) throws IOException {
		loader.setFile(file);
	}
}
