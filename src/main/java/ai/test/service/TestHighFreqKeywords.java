/*
 * Reads each demo text file as UTF-8 and prints its content and the result of
 * LearnService.getHighFreqKeywords. Each file goes through one loop pass.
 */
package ai.test.service;

import ai.service.LearnService;
import ai.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TestHighFreqKeywords {

	public static void main(String[] args) {

		LearnService learn = new LearnService();

		String[] paths = {
				"D:/Test/sample/demo1.txt",
				"D:/Test/sample/demo2.txt",
				"D:/Test/sample/demo3.txt",
				"D:/Test/sample/demo4.txt",
				"D:/Test/sample/demo5.txt",
				"D:/Test/sample/demo6.txt",
		};
		
		for (String path : paths) {
			File file = new File(path);
			String content = null;
			try {
				// If reading fails, content stays null and is still passed to getHighFreqKeywords.
				content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			System.out.println(content);
			
			// The file name, not the full path, is the second argument.
			String result = learn.getHighFreqKeywords(content, file.getName());
			System.out.println(result);
		}
		
	}
}
