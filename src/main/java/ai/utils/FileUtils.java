package ai.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

/**
 * FileUtils
 * <p>
 * File and folder helpers for the training, image and test code.
 * </p>
 */
public class FileUtils {

	/**
	 * 列出文件夹中的文件（不含子文件夹及其内容），按文件名排序。
	 * A plain file gives a list of that file alone; a missing path gives an empty list.
	 */
	public static ArrayList<File> getListFiles(String path) {
		ArrayList<File> result = new ArrayList<File>();
		File root = new File(path);
		if (root.isFile()) {
			result.add(root);
			return result;
		}
		File[] files = root.listFiles();
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile()) {
				result.add(file);
			}
		}
		return result;
	}

	/** Creates the folder if it does not exist, with any missing parents. */
	public static void mkdir(String dir) {
		mkdirs(dir);
	}

	/** Creates the folder and any missing parents. */
	public static void mkdirs(String dir) {
		new File(dir).mkdirs();
	}

	/** Deletes the folder with everything in it; a missing folder is left alone. */
	public static void deleteDirectory(String dir) {
		try {
			org.apache.commons.io.FileUtils.deleteDirectory(new File(dir));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The file name without folder and last extension: "/data/636.txt" gives "636". */
	public static String getShortName(String path) {
		return FilenameUtils.getBaseName(path);
	}

	/** Reads the whole file as UTF-8 text. */
	public static String ReadFile(String path) throws IOException {
		return readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	/** Reads the whole file as text in the given charset. */
	public static String readFileToString(File file, Charset charset) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file, charset);
	}
}
