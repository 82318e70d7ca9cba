/*
 * Reads the text of each listed Word document and sends it to the remote getInstructions web
 * service, then prints the text and the first element of the reply. Each file is handled on its
 * own within one loop pass.
 */
package ai.test.service;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.service.LearnService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class TestGetInstructions {

	public static void main(String[] args) {

		LearnService learn = new LearnService();

		String category = "smartqa";
		
		String[] paths = {
				"D:/Test/aiservice/GetInstructions/简答-23道WORD版.docx",
		};
		
		for (String path : paths) {
			File file = new File(path);
			String content = null;
			// The Word document's text is read. If reading fails, content stays null and the loop
			// goes on with it.
			try (FileInputStream in = new FileInputStream(file);
					XWPFWordExtractor word = new XWPFWordExtractor(new XWPFDocument(in))) {
				content = word.getText();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Prints "null" when reading failed.
			System.out.println(content);
			
			AiServiceCall call = new AiServiceCall();
			Object[] params = {content,"",""};
			// The text goes as the first of three parameters, with the other two left empty. The
			// reply is an array, and only its first element is printed.
			String[] result = call.callWS(AiServiceInfo.WSLrnUrl, "getInstructions",params);
			
			System.out.println(result[0]);
		}
		
	}
	
}
