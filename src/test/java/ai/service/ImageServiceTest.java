/*
 * Tests ImageService over SOAP against three servers started in start. Two are stub processes, for
 * the LLM and the image models, launched through KnowledgeLlmTest.stub. The third is an in-process
 * HttpServer that serves the bytes in served by request path. System properties point the
 * service's settings at these servers, and ServiceGlobal.init reloads them before the service is
 * published. Two images are drawn at start: a black word on white for OCR, and a plain 40×30 red
 * rectangle for the model calls. stop kills the processes, clears the properties, reloads the
 * settings and deletes the files the tests leave in the temp image folders.
 */
package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.service.imp.UploadImgImpl;
import ai.utils.AiGlobal;
import ai.utils.ServiceGlobal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ImageService over SOAP: OCR of an uploaded and of a downloaded image (Tesseract), the image model servers
 * (stubs/ImageModels.java, the prompt translated by stubs/LLM.java; both started here) and the HTML background.
 * The images to download are served by a small HTTP server of the test.
 */
class ImageServiceTest {

	/**
	 * The word drawn into the OCR image and expected back from both OCR routes.
	 */
	static final String WORD = "HELLO";
	/**
	 * Each name becomes the property image.<name>.url, which points at a path of the image-models
	 * stub.
	 */
	static final String[] MODELS = { "enhance", "sam", "classify", "caption" };
	/**
	 * Taken at class load, so stop deletes only ld_wx_ files written during this run.
	 */
	static final long START = System.currentTimeMillis();
	static final AiServiceCall call = new AiServiceCall();
	static final List<Process> stubs = new ArrayList<>();
	/**
	 * Maps a request path to its response body; any other path answers 404.
	 */
	static final Map<String, byte[]> served = new HashMap<>();
	static HttpServer images;
	static String base;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		stubs.add(KnowledgeLlmTest.stub("LLM", "llm.url", "/v1/chat/completions"));
		stubs.add(KnowledgeLlmTest.stub("ImageModels", "image.generations.url", "/v1/images/generations"));
		String models = System.getProperty("image.generations.url").replace("/v1/images/generations", "/");
		for (String m : MODELS) {
			System.setProperty("image." + m + ".url", models + m);
		}
		// Must run after the properties are set and before publish, so the service reads the new
		// URLs.
		ServiceGlobal.init();

		BufferedImage word = new BufferedImage(400, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = word.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 120);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
		g.drawString(WORD, 40, 85);
		g.dispose();
		BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		g = red.createGraphics();
		g.setColor(new Color(200, 20, 20));
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		served.put("/word.png", png(word));
		served.put("/image_service_red.png", png(red));
		served.put("/note.txt", "no image".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which is read back for base.
		images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", ex -> {
			byte[] b = served.get(ex.getRequestURI().getPath());
			// A length of -1 sends headers with no body, for the 404 case.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b == null ? new byte[0] : b);
			}
		});
		images.start();
		base = "http://127.0.0.1:" + images.getAddress().getPort();
		url = Services.publish(new ImageService());
	}

	@AfterAll
	static void stop() {
		for (Process p : stubs) {
			p.destroy();
		}
		images.stop(0);
		System.clearProperty("llm.url");
		System.clearProperty("image.generations.url");
		for (String m : MODELS) {
			System.clearProperty("image." + m + ".url");
		}
		// Reloaded after clearing, so later classes do not keep these servers' URLs.
		ServiceGlobal.init();
		new File(AiGlobal.TEMP_DIR_IMAGE, "image_service_word.png").delete();
		new File(AiGlobal.TEMP_DIR_PICTURE, "image_service_red.png").delete();
		// listFiles returns null when the folder does not exist, hence the guard below.
		File[] saved = new File(AiGlobal.TEMP_DIR_IMAGE).listFiles((d, n) -> n.startsWith("ld_wx_"));
		for (File f : saved == null ? new File[0] : saved) {
			// The 1000 ms margin allows for coarse file timestamps at the start of the run.
			if (f.lastModified() >= START - 1000) {
				f.delete();
			}
		}
	}

	static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String ws(String op, Object... args) {
		String[] answer = call.callWS(url, op, args);
		// callWS answers null on a SOAP fault; ws passes that on as null rather than throwing.
		return answer == null ? null : answer[0];
	}

	/**
	 * Reads the image at an address the service returned, so its size can be checked.
	 */
	static BufferedImage image(String address) throws Exception {
		return ImageIO.read(new URL(address));
	}

	@Test
	void ocrReadsTheWordOfAnUploadedAndADownloadedImage() {
		// The upload takes the PNG as MIME Base64, which breaks lines every 76 characters. Only
		// the upload answer is trimmed before comparing.
		String data = Base64.getMimeEncoder().encodeToString(served.get("/word.png"));
		assertEquals(WORD, ws("Img2Str4Upload", "image_service_word.png", data).trim());
		assertEquals(WORD, ws("Img2Str4Url", base + "/word.png"));
	}

	@Test
	void ocrOfAnAddressWithoutImageAnswersRecognitionError() {
		// A body that is not an image and a 404 both give the same recognition-error text.
		assertEquals("识别错误", ws("Img2Str4Url", base + "/note.txt"), "not an image");
		assertEquals("识别错误", ws("Img2Str4Url", base + "/missing.png"), "download fails");
	}

	@Test
	void storedCopyOfAFileWithoutExtensionKeepsItsName() throws Exception {
		// A file named plain with no extension, in its own temp folder; saveUrlHadoop answers the
		// path of the stored copy.
		Path src = Files.write(Files.createTempDirectory("image.d").resolve("plain"), served.get("/word.png"));
		File saved = new File(new UploadImgImpl().saveUrlHadoop(src.toString()));
		try {
			assertTrue(saved.getName().matches("plain_\\d+") && saved.exists(), saved.getName());
		} finally {
			saved.delete();
			Files.delete(src);
			Files.delete(src.getParent());
		}
	}

	@Test
	void imageModelsAnswerFromTheStandIns() throws Exception {
		// The Chinese prompt must reach the image stub as "cat", seen in revised_prompt. The
		// requested 64x48 size is checked through the height of the image at the returned URL.
		JsonObject generated = JsonParser.parseString(ws("generations", "{\"prompt\":\"猫\",\"size\":\"64x48\"}"))
				.getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
		assertEquals("cat", generated.get("revised_prompt").getAsString(), "the prompt is translated first");
		assertEquals(48, image(generated.get("url").getAsString()).getHeight());

		String request = "{\"imageUrl\":\"" + base + "/image_service_red.png\"}";
		// Enhancing the 40×30 red image gives an image 80 wide.
		assertEquals(80, image(ws("enhanceImage", request)).getWidth());
		JsonObject caption = JsonParser.parseString(ws("caption", request)).getAsJsonObject();
		assertEquals("success", caption.get("status").getAsString());
		assertEquals("red", caption.get("classification").getAsString());
		assertEquals("a red picture of 40 x 30 pixels", caption.get("caption").getAsString());
		// The caption answer also carries a SAM result URL whose image keeps the source height of
		// 30.
		assertEquals(30, image(caption.get("samUrl").getAsString()).getHeight());
	}

	@Test
	void addBackgroundWrapsTheRowsTouchingTheGround() {
		// Each row ends with an upper-case <BR>, including the last. Of the three rows only abba
		// is wrapped in the eng div.
		assertEquals("aaaa<BR><div id='eng'>abba</div><BR>aaaa<BR>", ws("addBackground", "aaaa<br>abba<br>aaaa"));
	}
}
