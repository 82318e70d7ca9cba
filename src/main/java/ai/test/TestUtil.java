/*
 * Static helpers shared by the test programs through inheritance. They pick the command-line
 * arguments or fall back to defaults, append lines to text and CSV files, pass mean and variance
 * to MathUtils, and keep a trace file of image names already handled. setTraceMark and
 * getTraceMark build the same file path from the output directory, so one writes what the other
 * reads back. The protected debug flags are visible to subclasses.
 */
package ai.test;

import ai.utils.AiGlobal;
import ai.utils.MathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

public class TestUtil {
	
	protected static boolean _DEBUG_1 = false;
	protected static boolean _DEBUG_2 = false;
	protected static boolean _DEBUG_3 = false;
	protected static boolean _DEBUG_4 = false;
	protected static boolean _DEBUG_5 = false;
	
	static {
		// Runs after the field initializers, so _DEBUG_1 is true once the class has loaded.
		_DEBUG_1 = true;
	}

	protected static long start = 0;
	protected static long end = 0;

	protected static String processDir = AiGlobal.TEMP_DIR_IMAGE;

	/**
	 * Returns a new array copied from args when it has any element, otherwise copied from
	 * defaults. When both are null or empty, it returns an empty array.
	 */
	public static String[] handlOptions (String[] args, String[] defaults) {
		String[] options = null;
		int argc = 0;
		if(args != null && args.length>0) argc = args.length;
		int argd = 0;
		if(defaults != null && defaults.length>0) argd = defaults.length;
		
		if(argc > 0) {
			options = new String[argc];
			for(int i = 0;i<argc; i++) {
				options[i] = args[i];
			}
		}else {
			options = new String[argd];
			for(int i = 0;i<argd; i++) {
				options[i] = defaults[i];
			}
		}

		if(_DEBUG_1) {
			System.out.println("[DEBUG-1]参数:");
			for(String obj:options) {
				System.out.println(obj);
			}

			return options;
		}

		return options;
	}

	/**
	 * 写入解决excel乱码的UTF-8+BOM头
	 */
	public static void writeHead(String path) {
		try {
			// These three bytes are the UTF-8 byte order mark.
			byte[] uft8bom = {(byte) 0xef,(byte) 0xbb,(byte) 0xbf};
			// Opens without append, so any existing content at path is replaced by just the mark.
			// Rows are then added with writeCSV, which appends.
			FileOutputStream op = new FileOutputStream(new File(path));
			op.write(uft8bom);
			op.flush();
			op.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void writeCSV (String path, String content) {
		File fout = new File(path);
		try {
			// Opens in append mode with explicit UTF-8, and opens and closes the file on each
			// call.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fout, true), StandardCharsets.UTF_8));
			// Each row ends with CRLF regardless of platform.
			bw.write(content+"\r\n");
			bw.flush();
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}//注意字符流写回时特别注意编码格式，容易乱码
	}
	
	/**
	 * 给文件filename输入字符串str
	 * @param filename
	 * @param str
	 */
	public static void writeTxt(String filename, String str) {
		try {
			// FileWriter uses the platform default charset, unlike writeCSV, and appends the
			// system line separator.
			FileWriter fw = new FileWriter(filename, true);
			fw.write(str + System.lineSeparator());// 往已有的文件上添加字符串
			fw.close();
		} catch (IOException ioe) {
			System.err.println("IOException: " + ioe.getMessage());
		}
	}

	/**
	 * 计算均值
	 * @param list
	 * @return
	 */
	public static double calcMeanValue(ArrayList<Double> list) {
		return MathUtils.calcMeanValue(list);
	}
	
	/**
	 * 计算方差
	 * @param list
	 * @return
	 */
	public static double calcVariance(ArrayList<Double> list) {
		return MathUtils.calcVariance(list);
	}
	
	
	// 图片处理trace判断功能

	private static String _TRC_FILE = "Images_Has_Been_Calculated.txt";
	
	public static void setTraceMark (String outDir, String image) {
		File tmpFile = new File(image);
		// Only the bare file name is recorded, so images with the same name in different folders
		// share one entry.
		String imgName = tmpFile.getName();
		String file = outDir+"/"+_TRC_FILE;
		
		try {
		      FileWriter fw = new FileWriter(file, true);
		      fw.write(imgName + System.lineSeparator());// 往已有的文件上添加字符串
		      fw.close();
	    } catch (IOException ioe) {
	      System.err.println("IOException: " + ioe.getMessage());
	    }
	}
	
	public static HashSet<String> getTraceMark (String outDir) {
		HashSet<String> records = new HashSet<String>();
		
		String line = "";
		String file = outDir+"/"+_TRC_FILE;
		BufferedReader reader;
		try {
			// When the trace file does not exist yet, the exception is printed and the empty set
			// is returned.
			reader = new BufferedReader(new FileReader(file));
			while((line = reader.readLine()) != null) {
				// The HashSet collapses names that were recorded more than once.
				records.add(line);
			}
			reader.close();
			
			return records;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return records;
	}
}
