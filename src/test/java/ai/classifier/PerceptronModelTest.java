package ai.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * PerceptronModel.arff2json trains Weka's perceptron on an ARFF file (no window without a display) and
 * gives its units as JSON; a file that is no ARFF gives "".
 */
class PerceptronModelTest {

	@Test
	void arffFileGivesTheNetworkAsJson() throws Exception {
		Path arff = Files.createTempFile("xor", ".arff");
		Path csv = Files.createTempFile("xor", ".csv");
		try {
			Files.writeString(arff, "@relation xor\n@attribute x numeric\n@attribute y numeric\n@attribute c {a,b}\n"
					+ "@data\n0,0,a\n0,1,b\n1,0,b\n1,1,a\n");
			JSONObject net = new JSONObject(new PerceptronModel().arff2json(arff.toString()));
			JSONArray inputs = net.getJSONArray("inputs");
			assertEquals("x", inputs.getJSONObject(0).getString("nid"));
			assertEquals("y", inputs.getJSONObject(1).getString("nid"));
			assertEquals("0.1", inputs.getJSONObject(1).getString("locx"));
			assertEquals("b", net.getJSONArray("outputs").getJSONObject(1).getString("nid"));
			// the default hidden layer has (attributes + classes) / 2 = 2 units, plus one unit per class
			assertEquals(4, net.getJSONArray("neuralNodes").length());

			assertEquals("", new PerceptronModel().arff2json(csv.toString()));
		} finally {
			Files.delete(arff);
			Files.delete(csv);
		}
	}
}
