/*
 * Trains a multilayer perceptron on a data file and reports the network's layout as a JSON string.
 * arff2json picks a loader for the path, points it at that file and loads the instances. It then
 * fixes the class attribute, trains MultilayerPerceptronCustom and passes the input, output and
 * hidden node arrays to convertToJson, which writes them as three named lists. An empty string
 * comes back when no loader or no dataset can be had.
 */
package ai.classifier;

import ai.classifier.functions.MultilayerPerceptronCustom;
import ai.classifiers.functions.neural.NeuralConnection;
import ai.core.Instances;
import ai.core.converters.AbstractFileLoader;
import ai.core.converters.ConverterUtils;
import ai.core.converters.FileSourcedConverter;

import java.io.File;

public class PerceptronModel {
	/**
	 * arff 2 json
	 * @param fileUploadPath
	 * @return
	 */
	public String arff2json(String fileUploadPath) {
		Instances inst = null;
		// 1. set up arff reader
		AbstractFileLoader loader = ConverterUtils.getLoaderForFile(fileUploadPath);

		// No loader is known for this path, so the method gives up with an empty string before
		// touching the file.
		if (loader == null) {
			return "";
		}
		// 2. load arff file
		try {
			// The cast assumes a file-based loader. A ClassCastException or a load failure is
			// caught below, which leaves inst null and so returns an empty string. The file is
			// reset only when the loader holds none or holds a different absolute path.
			File currFile = ((FileSourcedConverter) loader).retrieveFile();
			if (currFile == null || !currFile.getAbsolutePath().equals(fileUploadPath)) {
				((FileSourcedConverter) loader).setFile(new File(fileUploadPath));
			}
			inst = loader.getDataSet();// from file
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (inst == null) {
			return "";
		}

		// 3. set up the classes
		String[] attribNames = new String[inst.numAttributes()];
		int classIndex = inst.numAttributes() - 1;
		// use the last attribute as class unless one is already set
		if (attribNames.length > 0) {
			// With five attributes and none marked as class, the class index becomes 4; a class
			// index already set on the data is kept.
			if (inst.classIndex() == -1) {
				classIndex = attribNames.length - 1;
			} else {
				classIndex = inst.classIndex();
			}
		}
		inst.setClassIndex(classIndex);

		// 4. build a classifier
		MultilayerPerceptronCustom classifier = new MultilayerPerceptronCustom();
		classifier.setGUI(true);
		classifier.setReset(false);

		try {
			// A training failure is only printed, so the JSON is still built from whatever node
			// arrays the classifier holds.
			classifier.buildClassifier(inst);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 5. retrieve new network structure to save or use to front end
		return convertToJson(classifier.getM_inputs(), classifier.getM_outputs(),
				classifier.getM_neuralNodes());
	}
	
	/**
	 * Each node becomes an object whose nid, locx, locy and type values are all written as quoted
	 * strings. A null array yields an empty list, and a comma follows every element but the last.
	 */
	public String convertToJson(NeuralConnection[] m_inputs, NeuralConnection[] m_outputs, NeuralConnection[] m_neuralNodes) {
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		sb.append("\"inputs\":[");
		if(m_inputs!=null){
			for (int i =0; i < m_inputs.length; i++) {
				sb.append("{");
				sb.append("\"nid\":\"").append(m_inputs[i].getId()).append("\",");
				sb.append("\"locx\":\"").append(m_inputs[i].getX()).append("\",");
				sb.append("\"locy\":\"").append(m_inputs[i].getY()).append("\",");
				sb.append("\"type\":\"").append(m_inputs[i].getType()).append("\"");
				sb.append("}");
				if(i<m_inputs.length-1){
					sb.append(",");
				}
			}
		}
		sb.append("],");
		
		sb.append("\"outputs\":[");
		if(m_outputs!=null){
			for (int i =0; i < m_outputs.length; i++) {
				sb.append("{");
				sb.append("\"nid\":\"").append(m_outputs[i].getId()).append("\",");
				sb.append("\"locx\":\"").append(m_outputs[i].getX()).append("\",");
				sb.append("\"locy\":\"").append(m_outputs[i].getY()).append("\",");
				sb.append("\"type\":\"").append(m_outputs[i].getType()).append("\"");
				sb.append("}");
				if(i<m_outputs.length-1){
					sb.append(",");
				}
			}
		}
		sb.append("],");
		
		sb.append("\"neuralNodes\":[");
		if(m_neuralNodes!=null){
			for (int i =0; i < m_neuralNodes.length; i++) {
				sb.append("{");
				sb.append("\"nid\":\"").append(m_neuralNodes[i].getId()).append("\",");
				sb.append("\"locx\":\"").append(m_neuralNodes[i].getX()).append("\",");
				sb.append("\"locy\":\"").append(m_neuralNodes[i].getY()).append("\",");
				sb.append("\"type\":\"").append(m_neuralNodes[i].getType()).append("\"");
				sb.append("}");
				if(i<m_neuralNodes.length-1){
					sb.append(",");
				}
			}
		}
		sb.append("]");
		sb.append("}");


		return sb.toString();
	}

}
