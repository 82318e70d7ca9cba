package ai.core.converters;

import java.io.File;
import java.io.IOException;

/**
 * A converter that reads a file.
 */
public interface FileSourcedConverter {

	File retrieveFile();

	void setFile(File file) throws IOException;
}
