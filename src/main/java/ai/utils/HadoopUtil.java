package ai.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File storage for UploadImgImpl.saveUrlHadoop. No HDFS cluster is configured for this application, so
 * the file is stored on the local file system.
 */
public class HadoopUtil {

	/**
	 * Copies the file at src (an http/https/file URL, or else a local path) to dest, replacing dest.
	 * @throws UncheckedIOException when src cannot be read or dest cannot be written
	 */
	public static void writeFile(String src, File dest) {
		try (InputStream in = src.matches("(?i)(https?|file):.*") ? URI.create(src).toURL().openStream()
				: Files.newInputStream(Paths.get(src))) {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
