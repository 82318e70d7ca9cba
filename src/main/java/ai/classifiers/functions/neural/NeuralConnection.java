package ai.classifiers.functions.neural;

/**
 * A unit of a Weka neural network: its id, place in the network's drawing and type.
 */
public class NeuralConnection {
	private final weka.classifiers.functions.neural.NeuralConnection unit;

	public NeuralConnection(weka.classifiers.functions.neural.NeuralConnection unit) {
		this.unit = unit;
	}

	public String getId() {
		return unit.getId();
	}

	public double getX() {
		return unit.getX();
	}

	public double getY() {
		return unit.getY();
	}

	public int getType() {
		return unit.getType();
	}
}
