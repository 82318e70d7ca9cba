/*
 * Provides two web operations for physiological curves. Curve2Diagnose runs a new CurveProcess on
 * the posted data, at the caller's sample rate when one is given, and returns its three values as
 * JSON under the keys BPH, BPL and GLU. Curve2Calibrate writes the data and PPG strings to a pair
 * of text files in the image temp directory.
 */
package ai.service;

import ai.service.imp.CurveProcess;
import ai.utils.AiGlobal;
import ai.utils.StringUtils;
import ai.utils.text.TextUtils;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.json.JSONException;
import org.json.JSONObject;

@WebService
public class CurveService
{

	private static boolean  _DEBUG_1    = false;
	private static boolean  _DEBUG_2    = false;
	private static final int      PPQ_NUMBER             = 3;
	/**
	 * Slots in the array returned by CurveProcess.process: 0 is read as BPH, 1 as BPL and 2 as
	 * GLU.
	 */
	private static final int      PPQ_systolic_blood = 0;   // 收缩压
	private static final int      PPQ_diastolic_blood   = 1; // 舒张压
	private static final int      PPQ_blood_glucose_value  = 2; // 血糖值

	static
	{
		_DEBUG_1 = true;
	}

	public CurveService()
	{
	}

	@WebMethod
	public String Curve2Diagnose(String data, String hz)
	{
		double[] result    = { 0, 0 ,0};
		String   resultStr = null;
		// 每次请求各用一个处理器（采样率）
		CurveProcess processer = new CurveProcess();
		if (_DEBUG_1)
		{
			System.out.println("[DEBUG-4]Coming into @Curve2Diagnose()");
		}
		// A null or empty hz keeps the processor's own sample rate. A non-numeric hz makes
		// parseInt throw NumberFormatException out of the web method.
		if (!StringUtils.isEmpty(hz))
		{
			processer.setSample(Integer.parseInt(hz));
		}
		result = processer.process(data);

		int len = result.length;
		for (int i = 0; i < len; i++)
		{
			// NaN becomes -1, so a NaN glucose value is sent as "GLU":-1.0.
			if (Double.isNaN(result[i]))
			{
				result[i] = -1;
			}
		}
		if (_DEBUG_1)
		{
			for (int i = 0; i < result.length; i++)
			{
				System.out.println(result[i]);
			}
		}
		JSONObject json = new JSONObject();
		try
		{
			// JSONObject.put rejects infinite doubles with JSONException; such a value ends in the
			// catch below, and the method returns null.
			json.put("BPH", result[PPQ_systolic_blood]);
			json.put("BPL", result[PPQ_diastolic_blood]);
			json.put("GLU", result[PPQ_blood_glucose_value]);
			resultStr = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return resultStr;
	}

	/**
	 * 校订血压和脉率曲线，将数据写入临时文件
	 */
	@WebMethod
	public String Curve2Calibrate(String data, String PPG)
	{
		String       status       = "1";
		// One millisecond stem names both files, so a call at 1700000000000 writes
		// _1700000000000.txt and _1700000000000_PPG.txt.
		String       filename     = "_" + System.currentTimeMillis();
		StringBuffer srcDataName  = new StringBuffer(AiGlobal.TEMP_DIR_IMAGE + "/").append(filename).append(".txt");
		StringBuffer srcPPQName   = new StringBuffer(AiGlobal.TEMP_DIR_IMAGE + "/").append(filename).append("_PPG")
				.append(".txt");
		boolean      isCompelete1 = TextUtils.writeTextFile(data, srcDataName.toString(), false);
		boolean      isCompelete2 = TextUtils.writeTextFile(PPG, srcPPQName.toString(), false);
		return status;
	}
}
