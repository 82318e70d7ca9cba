package ai.seq.mr.mapper;

import ai.mr.mapper.BaseMapper;
import ai.seq.mr.splitter.CurveSpliter;
import ai.service.imp.CurveProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The blocks of one curve file, as CurveTraining.batchProcessAsList makes them. Parameters: LR the
 * CurveProcess (a CurveTraining), STEP the fewest samples of a pulse, FILE the curve file, PPG its
 * calibration file, DATA and WT the tables whose row IDX gets the filtered curve and the
 * calibration values, LIST the list the non-empty blocks are added to.
 */
public class BlockMapper<T> extends BaseMapper {

	private static final int PULSES_PER_BLOCK = 3;

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		Map<String, Object> parameters = getParameters();
		CurveProcess lr = (CurveProcess) parameters.get("LR");
		int step = (Integer) parameters.get("STEP");
		String srcDataName = (String) parameters.get("FILE");
		String srcPPQName = (String) parameters.get("PPG");
		double[][] curdata = (double[][]) parameters.get("DATA");
		double[][] weights = (double[][]) parameters.get("WT");
		List<double[]> blockList = (List<double[]>) parameters.get("LIST");
		int i = (Integer) parameters.get("IDX");

		weights[i] = lr.calibrate(srcPPQName);
		curdata[i] = lr.preProcess(srcDataName, srcPPQName).get(0);
		double[][] blockss = new CurveSpliter().mySplitting(curdata[i], step, PULSES_PER_BLOCK);
		List<double[]> result = new ArrayList<double[]>();
		for (double[] block : blockss) {
			if (block != null && block.length > 0) {
				result.add(block);
			}
		}
		blockList.addAll(result);
		return result;
	}
}
