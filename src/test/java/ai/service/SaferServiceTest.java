/*
 * Checks that SaferService counts areas on a drawn image of two bright squares. It does this once
 * over SOAP by file name, and once by a direct call that sends the image bytes. The image is
 * written into AiGlobal.TEMP_DIR_IMAGE. The clean-up after all tests deletes both images and the
 * part-image folders named after them.
 */
package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SaferServiceTest {

	static final String NAME = "safer_test_squares.png";
	static final String SENT = "safer_test_sent.png";
	static final AiServiceCall call = new AiServiceCall();

	@AfterAll
	static void clean() throws Exception {
		Files.deleteIfExists(Paths.get(AiGlobal.TEMP_DIR_IMAGE, NAME));
		Files.deleteIfExists(Paths.get(AiGlobal.TEMP_DIR_IMAGE, SENT));
		// The bytes-sent image gets its own part-image folder, named after it with the same _1
		// ending.
		FileUtils.deleteDirectory(AiGlobal.AI_DIRS[1] + "/safer_test_sent_1");
		// SaferProcess writes its part images into the debug folder, under <image name>_1
		FileUtils.deleteDirectory(AiGlobal.AI_DIRS[1] + "/safer_test_squares_1");
	}

	@Test
	void diagnoseCountsOneSetPerArea() throws Exception {
		// 60x60 grey image: dark ground, two bright squares
		BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 60; x++) {
				// The squares are 12x12 at (10,10) and 14x14 at (36,34), with a 14-pixel gap
				// between them, so they can only count as separate areas.
				boolean bright = (x >= 10 && x < 22 && y >= 10 && y < 22) || (x >= 36 && x < 50 && y >= 34 && y < 48);
				int v = bright ? 230 : 20;
				img.getRaster().setSample(x, y, 0, v);
			}
		}
		Path dir = Paths.get(AiGlobal.TEMP_DIR_IMAGE);
		Files.createDirectories(dir);
		ImageIO.write(img, "png", dir.resolve(NAME).toFile());

		String url = Services.publish(new SaferService());
		String answer = call.callWS(url, "Img3Diag4RJH", NAME)[0];
		JSONObject json = new JSONObject(answer);
		// The area count is the number that ends the result, with an optional .0: for a result
		// ending in 2.0, group 1 is 2.
		Matcher m = Pattern.compile("([0-9]+)(\\.0)?$").matcher(json.getString("result"));
		assertTrue(m.find(), answer);
		int areas = Integer.parseInt(m.group(1));
		assertTrue(areas > 0, answer);
		// Each counted area must come with exactly one entry in sets.
		assertEquals(areas, json.getJSONArray("sets").length());

		// the same image sent as bytes is saved first, the image folder made when missing, then counted alike
		byte[] bytes = Files.readAllBytes(dir.resolve(NAME));
		// The whole image folder is moved aside, so the service must create the folder before it
		// saves. In finally, the folder it made is deleted and the original is moved back.
		Path aside = Files.move(dir, dir.resolveSibling(dir.getFileName() + ".safertest"));
		try {
			// This calls the service object directly, not through the published endpoint.
			String sent = new SaferService().SaferImageService(SENT, bytes);
			assertEquals(json.getString("result"), new JSONObject(sent).getString("result"), sent);
			assertTrue(Files.exists(dir.resolve(SENT)));
		} finally {
			FileUtils.deleteDirectory(dir.toString());
			Files.move(aside, dir);
		}

		// a missing file faults inside the service; the client then answers null
		assertNull(call.callWS(url, "Img3Diag4RJH", "no_such_safer_image.png"));
	}
}
