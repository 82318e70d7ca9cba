package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.eigens.ImageWeightGraph;
import ai.eigens.ModelSVMGraph;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MedicineService by SOAP on made grey images (bright discs on a dark ground) in the image folder. */
class MedicineServiceTest {

	static final AiServiceCall call = new AiServiceCall();
	static final Path dir = Paths.get(AiGlobal.TEMP_DIR_IMAGE);
	static final int[][] DISCS = { { 22, 25, 11 }, { 55, 52, 14 } };
	static final String[] MODEL_FILES = { ImageWeightGraph.mapFile(0), ImageWeightGraph.mapFile(1),
			ImageWeightGraph.mapFile(2), ModelSVMGraph.MODEL_FILE };
	static final Map<String, byte[]> kept = new HashMap<>();
	static String url;

	/** Puts a stored model aside, so that the tests start with none; clean() gives it back. */
	@BeforeAll
	static void publish() throws Exception {
		for (String file : MODEL_FILES) {
			if (Files.exists(Paths.get(file))) {
				kept.put(file, Files.readAllBytes(Paths.get(file)));
			}
		}
		removeModel();
		url = Services.publish(new MedicineService());
	}

	@AfterAll
	static void clean() throws Exception {
		for (Map.Entry<String, byte[]> e : kept.entrySet()) {
			Files.write(Paths.get(e.getKey()), e.getValue());
		}
	}

	static void removeModel() throws Exception {
		for (String file : MODEL_FILES) {
			Files.deleteIfExists(Paths.get(file));
		}
	}

	/** An 80x80 grey image of discs {x, y, r} (220) on a ground of 20, plus noise below amp when amp > 0. */
	static Path image(Path file, int amp, int[]... discs) throws Exception {
		BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_BYTE_GRAY);
		Random noise = new Random(3);
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 80; x++) {
				int v = 20 + (amp > 0 ? x / 3 : 0);
				for (int[] d : discs) {
					if (Math.hypot(x - d[0], y - d[1]) < d[2]) {
						v = 220;
					}
				}
				img.getRaster().setSample(x, y, 0, Math.min(255, v + (amp > 0 ? noise.nextInt(amp) : 0)));
			}
		}
		Files.createDirectories(file.getParent());
		ImageIO.write(img, "png", file.toFile());
		return file;
	}

	@Test
	void singleImageDiagnosisAndMonitor() throws Exception {
		Path file = image(dir.resolve("medicine_test_blobs.png"), 0, DISCS);
		Path downloaded = dir.resolve("medicine_test_url.png");
		Path outside = dir.resolveSibling("medicine_test_outside.png");
		byte[] bytes = Files.readAllBytes(file);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		try {
			String answer = call.callWS(url, "Img2Diag4RJH", "medicine_test_blobs.png")[0];
			JSONObject json = new JSONObject(answer);
			// no model stored: the code's unknown result
			assertEquals("UNKNOW,PERCENTAGE:0.00%", json.getString("result"));
			JSONArray target = json.getJSONArray("target");
			assertEquals(2, target.length(), answer);
			Set<int[]> hit = new HashSet<>();
			for (int i = 0; i < target.length(); i++) {
				// every tuple of a set lies on the edge of one and the same disc, each set on another
				int[] disc = null;
				for (Object o : target.getJSONArray(i)) {
					JSONObject t = (JSONObject) o;
					for (int[] d : DISCS) {
						double r = Math.hypot(t.getInt("x") - d[0], t.getInt("y") - d[1]);
						if (r > d[2] - 2 && r < d[2] + 1) {
							assertTrue(disc == null || disc == d, answer);
							disc = d;
						}
					}
					assertTrue(disc != null, t.toString());
				}
				hit.add(disc);
			}
			assertEquals(2, hit.size(), answer);
			assertTrue(json.has("interest"), answer);

			assertEquals(answer, call.callWS(url, "Img2Diag4HS", "medicine_test_blobs.png")[0]);
			assertEquals(answer, call.callWS(url, "Img2Diag4City", file.toString())[0]);
			String web = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/medicine_test_url.png?size=80";
			assertEquals(answer, call.callWS(url, "Img2Diag4City", web)[0]);
			assertTrue(Files.exists(downloaded));

			// a missing file, or a name or a path outside the image folder, faults; the client then answers null
			assertNull(call.callWS(url, "Img2Diag4RJH", "no_such_medicine_image.png"));
			assertNull(call.callWS(url, "Img2Diag4RJH", "../medicine_test_blobs.png"));
			assertNull(call.callWS(url, "Img2Diag4City", image(outside, 0, DISCS).toString()));
			assertNull(call.callWS(url, "CityImg2Monitor", outside.toString()));

			// the monitor shows the interim areas only while a diagnosis of the file runs, and reads
			// them without faulting while they are being merged; a diagnosis may end between two
			// monitor calls, so it is run again, up to 20 times, until one call shows them
			assertEquals("{\"segement\":[]}", call.callWS(url, "Img2Monitor", "medicine_test_blobs.png")[0]);
			assertEquals("{\"segement\":[]}", call.callWS(url, "CityImg2Monitor", file.toString())[0]);
			boolean seen = false;
			for (int round = 0; round < 20 && !seen; round++) {
				CompletableFuture<String[]> running = CompletableFuture
						.supplyAsync(() -> call.callWS(url, "Img2Diag4RJH", "medicine_test_blobs.png"));
				while (!running.isDone()) {
					String[] monitor = call.callWS(url, "CityImg2Monitor", file.toString());
					assertTrue(monitor != null);
					JSONArray levels = new JSONObject(monitor[0]).getJSONArray("segement");
					for (int i = 0; i < levels.length(); i++) {
						for (Object set : levels.getJSONArray(i)) {
							seen |= !((JSONArray) set).isEmpty();
						}
					}
				}
				assertEquals(answer, running.get()[0]);
			}
			assertTrue(seen);
		} finally {
			server.stop(0);
			Files.deleteIfExists(file);
			Files.deleteIfExists(downloaded);
			Files.deleteIfExists(outside);
		}
	}

	@Test
	void batchDiagnosisAnswersEveryImageAlike() throws Exception {
		// noisy copies of one image: the areas must not depend on the call or on the parallel agents
		Path[] files = new Path[4];
		for (int i = 0; i < files.length; i++) {
			files[i] = image(dir.resolve("medicine_test_batch" + i + ".png"), 40, new int[] { 22, 25, 11 },
					new int[] { 55, 52, 14 }, new int[] { 60, 15, 7 });
		}
		try {
			JSONArray answer = new JSONArray(call.callWS(url, "Img2Diag4Batch", "")[0]);
			String first = null;
			int found = 0;
			for (Object o : answer) {
				JSONObject one = (JSONObject) o;
				if (one.getString("img").startsWith("medicine_test_batch")) {
					String diag = one.getString("diagInfo");
					assertTrue(new JSONObject(diag).getJSONArray("sets").length() > 0, diag);
					assertEquals(first == null ? diag : first, diag);
					first = diag;
					found++;
				}
			}
			assertEquals(files.length, found);
		} finally {
			for (Path file : files) {
				Files.deleteIfExists(file);
			}
		}
	}

	@Test
	void trainingStoresTheModelThatDiagnosisReads() throws Exception {
		Path pos = dir.resolve("medicine_test_pos"), neg = dir.resolve("medicine_test_neg");
		image(pos.resolve("p1.png"), 0, DISCS);
		image(pos.resolve("p2.png"), 0, new int[] { 25, 20, 12 }, new int[] { 50, 55, 13 });
		Files.createDirectories(neg);
		Path file = image(dir.resolve("medicine_test_trained.png"), 0, DISCS);
		try {
			assertEquals("Processed files #: 2",
					call.callWS(url, "Img2Training4Batch", "medicine_test_pos", "medicine_test_neg")[0]);
			for (String model : MODEL_FILES) {
				assertTrue(Files.size(Paths.get(model)) > 0, model);
			}
			String result = new JSONObject(call.callWS(url, "Img2Diag4RJH", "medicine_test_trained.png")[0])
					.getString("result");
			assertNotEquals("UNKNOW", result.split(",")[0], result);
			assertTrue(Double.parseDouble(result.replaceAll(".*:|%", "")) > 0, result);
		} finally {
			removeModel();
			Files.deleteIfExists(file);
			FileUtils.deleteDirectory(pos.toString());
			FileUtils.deleteDirectory(neg.toString());
		}
	}
}
