/*
 * Tests the curve service end to end over SOAP, with ordered tests that build on each other's
 * state. publish moves any existing model file at CurveLearning.MODEL_FILE into a temp directory
 * and publishes the service, so test 1 runs with no model. Test 2 then trains a model with
 * CurveTraining from files it writes under that directory, and the calibration and failure tests
 * run after it. Every diagnosis goes through curve, which builds a synthetic pulse signal, and
 * diagnose, which reads the JSON answer. clean deletes the trained model and moves the saved one
 * back.
 */
package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.learning.impl.seq.CurveLearning;
import ai.training.curve.CurveTraining;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order is required: test 1 must see no model, and test 2 creates the one the later calls use.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CurveServiceTest {

	static Path tmp;
	static String url;
	static Path model;
	static Path savedModel;
	/**
	 * One client is shared by every test; diagnose and the raw calls in test 2 go through it.
	 */
	static final AiServiceCall call = new AiServiceCall();

	@BeforeAll
	static void publish() throws Exception {
		tmp = Files.createTempDirectory("curve");
		// used only if nothing loaded the data folders yet
		System.setProperty("data.dir", tmp.toString());
		model = Paths.get(CurveLearning.MODEL_FILE);
		// A model left by earlier use is moved aside so the first test sees none; clean restores
		// it.
		if (Files.exists(model)) {
			savedModel = Files.move(model, tmp.resolve("saved_curve_map.txt"));
		}
		url = Services.publish(new CurveService());
	}

	@AfterAll
	static void clean() throws Exception {
		// The model trained here is deleted first, so with no saved file the location ends up
		// empty, as it was before publish.
		Files.deleteIfExists(model);
		if (savedModel != null) {
			Files.move(savedModel, model, StandardCopyOption.REPLACE_EXISTING);
		}
		FileUtils.deleteDirectory(tmp.toString());
	}

	/** A pulse curve of 20 s at 100 Hz: a beat of the given rate and two harmonics. */
	static String curve(double rate, double a2, double a3, double phase) {
		// 2000 samples at 100 Hz span 20 s; with rate 1.25 that is 25 beats. Each value is 500
		// plus a ±100 fundamental and two harmonics at twice and three times the rate.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			double t = i / 100.0;
			// The harmonics take 2·phase and 3·phase, so changing phase shifts the whole waveform
			// in time without changing its shape: a delay of phase/(2π·rate) adds phase, 2·phase
			// and 3·phase to the three terms.
			double v = 500 + 100 * Math.sin(2 * Math.PI * rate * t + phase) + a2 * Math.sin(4 * Math.PI * rate * t + 0.5 + 2 * phase)
					+ a3 * Math.sin(6 * Math.PI * rate * t + 3 * phase);
			// Samples are rounded to integers and comma-joined with no trailing comma.
			sb.append(i > 0 ? "," : "").append(Math.round(v));
		}
		return sb.toString();
	}

	static double[] diagnose(String data) throws Exception {
		// The last argument "100" is the sample rate in Hz. The first answer element is JSON whose
		// BPH, BPL and GLU are returned in the order of the three numbers in the _PPG files.
		JSONObject json = new JSONObject(call.callWS(url, "Curve2Diagnose", data, "100")[0]);
		return new double[] { json.getDouble("BPH"), json.getDouble("BPL"), json.getDouble("GLU") };
	}

	@Test
	@Order(1)
	void curveDiagnosedWithoutModelGivesZeros() throws Exception {
		assertTrue(Arrays.equals(new double[] { 0, 0, 0 }, diagnose(curve(1.25, 40, 15, 0.3))));
	}

	@Test
	@Order(2)
	void trainedModelGivesTheCalibrationOfTheMatchingCurve() throws Exception {
		// createDirectories returns train/PPG, and getParent gives train: curve files go there and
		// their calibrations into PPG as <name>_PPG.txt.
		Path dir = Files.createDirectories(tmp.resolve("train/PPG")).getParent();
		// a.txt holds an infrared and a redlight curve in braced sections, while b.txt is a bare
		// curve, so training reads both layouts.
		Files.writeString(dir.resolve("a.txt"), "{infrared:" + curve(1.25, 40, 15, 0) + ";}{redlight:" + curve(1.25, 30, 10, 0) + ";}");
		Files.writeString(dir.resolve("PPG/a_PPG.txt"), "120,80,100");
		Files.writeString(dir.resolve("b.txt"), curve(1.6, -50, 25, 1));
		Files.writeString(dir.resolve("PPG/b_PPG.txt"), "150,95,130");
		assertTrue(new CurveTraining().batchProcess(FileUtils.getListFiles(dir.toString())));
		assertTrue(Files.size(model) > 0);

		// The query curves are time-shifted copies of the trained ones (phase 0.3 against 0, and 2
		// against 1), so the match must hold regardless of phase. Each value must then fall within
		// ±2 of its calibration.
		double[] a = diagnose(curve(1.25, 40, 15, 0.3));
		double[] b = diagnose(curve(1.6, -50, 25, 2));
		assertEquals(120, a[0], 2);
		assertEquals(80, a[1], 2);
		assertEquals(100, a[2], 2);
		assertEquals(150, b[0], 2);
		assertEquals(95, b[1], 2);
		assertEquals(130, b[2], 2);
		// an empty rate is the default one (100 Hz), whatever rate a call before asked for
		String hz100 = call.callWS(url, "Curve2Diagnose", curve(1.6, -50, 25, 2), "100")[0];
		call.callWS(url, "Curve2Diagnose", curve(1.6, -50, 25, 2), "50");
		assertEquals(hz100, call.callWS(url, "Curve2Diagnose", curve(1.6, -50, 25, 2), "")[0]);
	}

	@Test
	@Order(3)
	void calibrationWritesCurveAndPpgFiles() throws Exception {
		// Listing the folder before and after the call isolates the two files this calibration
		// writes.
		File dir = new File(AiGlobal.TEMP_DIR_IMAGE);
		List<File> before = FileUtils.getListFiles(dir.getPath());
		String data = curve(1.25, 40, 15, 0);
		// "1" is the success answer.
		assertEquals("1", call.callWS(url, "Curve2Calibrate", data, "120,80,100")[0]);
		List<File> written = new ArrayList<File>(FileUtils.getListFiles(dir.getPath()));
		written.removeAll(before);
		try {
			assertEquals(2, written.size());
			// Whichever file does not end in _PPG.txt is the curve. Its name must be an underscore
			// plus digits, and the calibration file is that name with _PPG before .txt.
			String curveName = written.get(0).getName().endsWith("_PPG.txt") ? written.get(1).getName() : written.get(0).getName();
			assertTrue(curveName.matches("_\\d+\\.txt"));
			assertEquals(data, Files.readString(new File(dir, curveName).toPath()));
			assertEquals("120,80,100", Files.readString(new File(dir, curveName.replace(".txt", "_PPG.txt")).toPath()));
		} finally {
			// The written files are removed even when an assertion fails.
			for (File file : written) {
				file.delete();
			}
		}
	}

	@Test
	@Order(4)
	void nonNumericCurveFails() throws Exception {
		// Called directly, non-numeric samples raise NumberFormatException.
		assertThrows(NumberFormatException.class, () -> new CurveService().Curve2Diagnose("a,b,c", "100"));
		// the service's exception reaches the client as a SOAP fault, for which callWS answers null
		assertNull(call.callWS(url, "Curve2Diagnose", "a,b,c", "100"));
	}
}
