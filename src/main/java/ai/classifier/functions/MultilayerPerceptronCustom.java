package ai.classifier.functions;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import ai.classifiers.functions.neural.NeuralConnection;

/**
 * Weka's multilayer perceptron, whose input, output and hidden units can be read after training. Without a
 * display the training window is not opened.
 */
public class MultilayerPerceptronCustom extends weka.classifiers.functions.MultilayerPerceptron {
	private static final long serialVersionUID = 1L;

	@Override
	public void setGUI(boolean gui) {
		super.setGUI(gui && !GraphicsEnvironment.isHeadless());
	}

	public NeuralConnection[] getM_inputs() {
		return units("m_inputs");
	}

	public NeuralConnection[] getM_outputs() {
		return units("m_outputs");
	}

	public NeuralConnection[] getM_neuralNodes() {
		return units("m_neuralNodes");
	}

	/** The units in the named field of Weka's perceptron, null before training. */
	private NeuralConnection[] units(String field) {
		try {
			Field f = weka.classifiers.functions.MultilayerPerceptron.class.getDeclaredField(field);
			f.setAccessible(true);
			weka.classifiers.functions.neural.NeuralConnection[] units = (weka.classifiers.functions.neural.NeuralConnection[]) f.get(this);
			if (units == null)
				return null;
			NeuralConnection[] result = new NeuralConnection[units.length];
			for (int i = 0; i < units.length; i++)
				result[i] = new NeuralConnection(units[i]);
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
