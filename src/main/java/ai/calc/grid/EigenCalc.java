/*
 * Turns an area's relation to its neighbours within range thick into feature sequences, one value
 * per neighbour. The space argument selects among three kinds. Kind 0 compares each neighbour's
 * eigenvector with the current area's by unified distance. Kind 1 takes a support vector from the
 * strip between the current area and each neighbour. Kind 2 compares weighted contour pairs by
 * Euclidean similarity. Each getRaw method returns doubles, or null when there are no neighbours;
 * its getUnify counterpart caps values at 8192, maps each to an integer ID through IDGraph and
 * passes the IDs through EigenUtils.trimValues with 4096.
 */
package ai.calc.grid;

import ai.bp.utils.IDGraph;
import ai.calc.similarity.EuclideanSimilarity;
import ai.eigens.EigenVector;
import ai.eigens.grid.AreaEigenVector;
import ai.graph.Area;
import ai.grid.Strip;
import ai.grid.impl.AreaImpl;
import ai.similarity.ISimilarity;
import ai.utils.Pair;
import ai.utils.eigens.EigenUtils;
import ai.utils.format.FormatUtils;

import java.util.List;
import java.util.Vector;

public class EigenCalc {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	static {
		_DEBUG_1 = true;
	}

	/**
	 * Dispatches space 0, 1 or 2 to the area, strip or structure form; any other value returns
	 * null, as does an area with no neighbours.
	 */
	public <T> int[][] getUnifyEigens(Area<T> cur,
			int thick, int space) {
		int[][] result = null;
		switch (space) {
		case 0:
			result = getUnifyAreaEigens(cur, thick);
			break;
		case 1:
			result = getUnifyStripEigens(cur, thick);
			break;
		case 2:
			result = getUnifyStructureEigens(cur, thick);
			break;
		}
		return result;
	}

	/**
	 * Same dispatch for raw values; other space values give null.
	 */
	public <T> double[][] getRawEigens(Area<T> cur, int thick,
			int space) {
		double[][] result = null;
		switch (space) {
		case 0:
			result = getRawAreaEigens(cur, thick);
			break;
		case 1:
			result = getRawStripEigens(cur, thick);
			break;
		case 2:
			result = getRawStructureEigens(cur, thick);
			break;
		}
		return result;
	}

	/**
	 * Returns a single row of integer IDs, one per neighbour, in neighbour order.
	 */
	public <T> int[][] getUnifyAreaEigens(Area<T> cur, int thick) {
		int[][] result = null;
		double[][] eigen_seqs = null;
		if ((eigen_seqs = getRawAreaEigens(cur, thick)) != null) {
			// 取最大特征值
			double[] eigen_sequence = eigen_seqs[0];
			double eigen_max = 1;
			for (int k = 0; k < eigen_sequence.length; k++) {
				if (eigen_sequence[k] > eigen_max) {
					eigen_max = eigen_sequence[k];
				}
			}
			// 特征值约束
			if (eigen_max > 8192.0) {
				// Rescales in place so the largest value becomes 8192; a maximum of 16384 halves
				// every value. This changes the array just returned by getRawAreaEigens.
				double xFactor = 8192.0 / eigen_max;
				for (int k = 0; k < eigen_sequence.length; k++) {
					eigen_sequence[k] *= xFactor;
				}
			}
			int[] eigens = new int[eigen_sequence.length];
			// 特征值统一化
			for (int k = 0; k < eigen_sequence.length; k++) {
				double eigenV = eigen_sequence[k];
				int eigenUV = idlize(eigenV);
				// eigenIDs
				eigens[k] = eigenUV;
			}
			if (_DEBUG_5) {
				List<Area<T>> areas = cur.getNeighbors(thick);
				printUnify(areas, eigen_sequence, eigens);
			}
			result = new int[1][];
			result[0] = trimEigens(eigens);
		}
		return result;
	}

	/**
	 * 获取一个区域块的原始特征取值
	 *
	 * @param cur
	 *            目标区域主控点
	 * @param thick
	 *            邻域范围
	 * @return 特征向量
	 */
	public <T> double[][] getRawAreaEigens(Area<T> cur,
			int thick) {
		double[][] result = null;
		double[] eigen_sequence = null;
		List<Area<T>> areas = cur.getNeighbors(thick);
		if (_DEBUG_4) {
			System.out.println("[DEBUG-4]Neighbors count @EigenCalc:getAreaEigens : " + areas.size());
		}
		if (_DEBUG_5) {
			printOrgin(areas);
		}
		if (areas != null && areas.size() > 0) {
			eigen_sequence = new double[areas.size()];
			int k = 0;
			// Assumes cur and every neighbour are AreaImpl instances holding AreaEigenVector
			// eigenvectors, or the casts throw ClassCastException.
			AreaEigenVector<T> orgVector = (AreaEigenVector<T>) ((AreaImpl<T>) cur)
					.getEigenVector();
			int len = areas.size();
			for (k = 0; k < len; k++) {
				Area<T> area = areas.get(k);
				AreaEigenVector<T> areaVector = (AreaEigenVector<T>) ((AreaImpl<T>) area)
						.getEigenVector();
				// Entry k is the distance from neighbour k, in getNeighbors(thick) order, to the
				// current area.
				eigen_sequence[k] = areaVector.unifiedDistance(orgVector);
			}
			result = new double[1][];
			result[0] = eigen_sequence;
		}
		return result;
	}

	/**
	 * Unlike the area and structure forms, yields one ID row per neighbour, each built from that
	 * neighbour's strip support vector.
	 */
	public <T> int[][] getUnifyStripEigens(Area<T> cur,
			int thick) {
		int[][] result = null;
		double[][] eigen_seqs = null;
		if ((eigen_seqs = getRawStripEigens(cur, thick)) != null) {
			// 对每个特征向量进行量化
			double[][] resultD = scale(eigen_seqs,
					8192.0);
			// Rows follow neighbour order from getRawStripEigens.
			result = new int[eigen_seqs.length][];
			for (int i = 0; i < resultD.length; i++) {
				double[] eigen_sequence = resultD[i];
				int[] eigens = new int[eigen_sequence.length];
				// 特征值统一化
				for (int k = 0; k < eigen_sequence.length; k++) {
					double eigenV = eigen_sequence[k];
					int eigenUV = idlize(eigenV);
					// eigenIDs
					eigens[k] = eigenUV;
				}
				if (_DEBUG_4) {
					FormatUtils
							.printArray("[DEBUG-4]eigens--" + i + "--@EigenCalc:getStripEigens()", eigens);
				}
				result[i] = trimEigens(eigens);
			}
		}
		return result;
	}

	/**
	 * 获取一个区域块的原始Strip特征取值
	 *
	 * @param cur
	 *            目标区域主控点
	 * @param thick
	 *            邻域范围
	 * @return Strip特征向量 无邻居时为null
	 */
	public <T> double[][] getRawStripEigens(Area<T> cur,
			int thick) {
		double[][] result = null;
		double[][] eigen_seqs = null;
		List<Area<T>> areas = cur.getNeighbors(thick);
		// A null or empty neighbour list returns null, which the unify form passes through.
		if (areas != null && areas.size() > 0) {
			int sCount = areas.size();
			eigen_seqs = new double[sCount][];
			for (int i = 0; i < sCount; i++) {
				Area<T> area = areas.get(i);
				// Assumes cur is an AreaImpl; the strip is fetched for the pair of cur and this
				// neighbour, and its support vector is taken for the neighbour.
				Strip<T> es = ((AreaImpl<T>) cur).getStrip(
						area, false);
				EigenVector sev = es.getSupportVector(area);
				eigen_seqs[i] = sev.gets();
				if (_DEBUG_5) {
					FormatUtils.printArray("[DEBUG-5]eigen_seqs[" + i + "]@EigenCalc:getStripEigens()",
							eigen_seqs[i]);
				}
			}
			result = eigen_seqs;
		}
		return result;
	}

	/**
	 * Same capping and ID steps as getUnifyAreaEigens, applied to contour similarities.
	 */
	public <T> int[][] getUnifyStructureEigens(
			Area<T> cur, int thick) {
		int[][] result = null;
		double[][] eigen_seqs = null;
		if ((eigen_seqs = getRawStructureEigens(cur, thick)) != null) {
			// 取最大特征值
			double[] eigen_sequence = eigen_seqs[0];
			double eigen_max = 1;
			for (int k = 0; k < eigen_sequence.length; k++) {
				if (eigen_sequence[k] > eigen_max) {
					eigen_max = eigen_sequence[k];
				}
			}
			// 特征值约束
			if (eigen_max > 8192.0) {
				double xFactor = 8192.0 / eigen_max;
				for (int k = 0; k < eigen_sequence.length; k++) {
					eigen_sequence[k] *= xFactor;
				}
			}
			int[] eigens = new int[eigen_sequence.length];
			// 特征值统一化
			for (int k = 0; k < eigen_sequence.length; k++) {
				double eigenV = eigen_sequence[k];
				int eigenUV = idlize(eigenV);
				// eigenIDs
				eigens[k] = eigenUV;
			}
			result = new int[1][];
			result[0] = trimEigens(eigens);
		}
		return result;
	}

	/**
	 * 获取一个区域块的原始特征取值
	 *
	 * @param cur
	 *            目标区域主控点
	 * @param thick
	 *            邻域范围
	 * @return 特征向量
	 */
	public <T> double[][] getRawStructureEigens(
			Area<T> cur, int thick) {
		double[][] result = null;
		double[] eigen_sequence = null;
		List<Area<T>> areas = cur.getNeighbors(thick);
		if (areas != null && areas.size() > 0) {
			eigen_sequence = new double[areas.size()];
			int k = 0;
			// The current area's contour pair is read once and reused against every neighbour.
			Pair<Double, Double> thisStruct = cur.getContour();
			int len = areas.size();
			for (k = 0; k < len; k++) {

				Area<T> area = areas.get(k);
				Pair<Double, Double> thatStruct = area.getContour();
				// The first contour value is weighted by 114.59155902616465 and the second by 360
				// before comparison.
				double factorDIR = 114.59155902616465;
				double factorDEN = 360.0;
				Vector<Double> thisV = pairtoVector(thisStruct, factorDIR,
						factorDEN);
				Vector<Double> thatV = pairtoVector(thatStruct, factorDIR,
						factorDEN);
				// A fresh EuclideanSimilarity is built per neighbour; entry k is the similarity of
				// the two weighted pairs.
				ISimilarity<Double> isim = new EuclideanSimilarity();
				eigen_sequence[k] = isim.computeSimilarity(thisV, thatV);
			}
			result = new double[1][];
			result[0] = eigen_sequence;
		}
		return result;
	}

	/**
	 * Builds a two-element vector from the pair with no weighting.
	 */
	private Vector<Double> pairtoVector(Pair<Double, Double> pr) {
		Vector<Double> result = new Vector<>();
		result.add(Double.valueOf(pr.getPA() + ""));
		result.add(Double.valueOf(pr.getPB() + ""));
		return result;
	}

	/**
	 * Example: pair (0.5, 0.25) with factors 2 and 360 gives [1.0, 90.0].
	 */
	private Vector<Double> pairtoVector(Pair<Double, Double> pr,
			double factorA, double factorB) {
		Vector<Double> result = new Vector<>();
		result.add(Double.valueOf(pr.getPA() + "") * factorA);
		result.add(Double.valueOf(pr.getPB() + "") * factorB);
		return result;
	}

	/**
	 * 通过IDGraph将特征值转换为整型ID
	 */
	private int idlize(double eigenV) {
		return IDGraph.idlize(eigenV);
	}

	/**
	 * Every unify form passes its ID row through here before returning it.
	 */
	private int[] trimEigens(int[] eigens) {
		return EigenUtils.trimValues(eigens,
				4096);
	}

	/**
	 * Divides each value from EigenUtils.getMaxs(mat) by max, so a maximum of 16384 with max 8192
	 * gives factor 2. It then applies the factors to each row through EigenUtils.scale into new
	 * arrays.
	 */
	private double[][] scale(double[][] mat, double max) {
		double[] factor = EigenUtils.getMaxs(mat);
		for (int i = 0; i < factor.length; i++) {
			factor[i] = factor[i] / max;
		}
		double[][] resultD = new double[mat.length][];
		for (int i = 0; i < mat.length; i++) {
			double[] seq = mat[i];
			resultD[i] = EigenUtils.scale(seq, factor);
		}
		return resultD;
	}

	/**
	 * Pairs each neighbour with its raw and unified value; areas and both arrays must have the
	 * same length.
	 */
	private <T> void printUnify(List<Area<T>> areas,
			double[] eigenV, int[] eigenUV) {
		for (int k = 0; k < eigenV.length; k++) {
			Area<T> area = areas.get(k);
			area.print("No. " + k + " with eigen: " + eigenV[k]
					+ " with unified: " + eigenUV[k], "getAreaEigens()");
		}
	}

	/**
	 * Prints each neighbour with its size on one line.
	 */
	private <T> void printOrgin(List<Area<T>> areas) {
		System.out.print("[DEBUG-5]Neighbors array @EigenCalc:getAreaEigens : ");
		for (int k = 0; k < areas.size(); k++) {
			System.out.print(areas.get(k) + "-"
					+ areas.get(k).size() + " ,");
		}
		System.out.println();
	}
}
