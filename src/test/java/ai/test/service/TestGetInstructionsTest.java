/*
 * Runs TestGetInstructions.main against a LearnService published in the test. The main reads a
 * fixed Word document path, so the test writes a two-paragraph .docx there, points WSLrnUrl at the
 * published service and captures standard output. The last printed line must hold the first
 * paragraph as instruction and the second as output. The URL, standard output, the document and
 * any folders the test made are all restored or removed in finally.
 */
package ai.test.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceInfo;
import ai.service.LearnService;
import ai.service.Services;
import ai.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** The main sends the text of its Word document to LearnService and prints the instructions. */
class TestGetInstructionsTest {

	@Test
	void theDocumentsTextBecomesInstructions() throws Exception {
		// top climbs to the highest missing ancestor of the document's folder, which is the folder
		// createDirectories will create, so cleanup removes only what this test made.
		Path doc = Paths.get("D:/Test/aiservice/GetInstructions/简答-23道WORD版.docx"), top = doc.getParent();
		while (top.getParent() != null && !Files.exists(top.getParent())) top = top.getParent();
		// made must be computed before createDirectories, which would otherwise make the folder
		// always exist.
		boolean made = !Files.exists(doc.getParent());
		Files.createDirectories(doc.getParent());
		try (XWPFDocument word = new XWPFDocument(); OutputStream out = Files.newOutputStream(doc)) {
			word.createParagraph().createRun().setText("什么是测试？");
			word.createParagraph().createRun().setText("测试是检查。");
			word.write(out);
		}
		String url = AiServiceInfo.WSLrnUrl;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// publish gives the address that the main then reads from WSLrnUrl.
			AiServiceInfo.WSLrnUrl = Services.publish(new LearnService());
			// UTF-8 on both the print stream and the later toString keeps the Chinese text intact.
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			TestGetInstructions.main(new String[0]);
		} finally {
			System.setOut(stdout);
			AiServiceInfo.WSLrnUrl = url;
			Files.delete(doc);
			if (made) FileUtils.deleteDirectory(top.toString());
		}
		String text = printed.toString("UTF-8").trim();
		// Only the last line is checked, and the whole output serves as the failure message.
		String last = text.substring(text.lastIndexOf('\n') + 1);
		assertTrue(last.contains("\"instruction\":\"什么是测试？\"") && last.contains("\"output\":\"测试是检查。\""), text);
	}
}
