/*
 * Provides web operations for medical image diagnosis and training. Single-image calls turn a file
 * name, a local path or an http URL into a file inside the image temp directory, and reject any
 * that would lead outside it. They then run ImageProcess and return the diagnosis and the
 * edge-tuple sets as JSON. Batch calls go through this object's RMI controller in the "medicine"
 * namespace. Diagnosis registers one ProcessImageCommand for each file in the temp directory.
 * Training registers one TrainingImageCommand for each file in a positive and a negative
 * directory. Both run the commands, read back results and distributed maps, and call clearAll on
 * the namespace before returning.
 */
package ai.service;

import ai.bp.utils.ModelBayesianGraph;
import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.commands.ProcessImageCommand;
import ai.distribute.commands.TrainingImageCommand;
import ai.distribute.computeEngine.ComputeEngineController;
import ai.distribute.computeEngine.RMIComputeEngineController;
import ai.eigens.ModelSVMGraph;
import ai.graph.Tuple;
import ai.service.imp.ImageMonitor;
import ai.service.imp.ImageProcess;
import ai.utils.AiGlobal;
import ai.utils.DownloadTools;
import ai.utils.FileUtils;
import ai.utils.eigens.EigenUtils;
import ai.utils.image.ImageArrayUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WebService
public class MedicineService
{

	private static boolean        _DEBUG_1                = false;
	private static boolean        _DEBUG_2                = false;
	private static boolean        _DEBUG_3                = false;
	/**
	 * _COUNT is the number of feature maps. _AREAS, _STRIP and _STRUC index both rmiMaps and the
	 * local maps array in trainControllerProcess: 0 is areaEigen, 1 is stripEigen and 2 is
	 * structure.
	 */
	private static final int      _COUNT                  = 3;
	private static final int      _AREAS                  = 0;
	private static final int      _STRIP                  = 1;         // 横长特征
	private static final int      _STRUC                  = 2;
	private static final String   _SPACE                  = "medicine";
	private static final String[] rmiMaps                 = { "areaEigen", "stripEigen", "structure" };
	/**
	 * Labels given to commands for files from the positive and negative training directories.
	 */
	private static final String   _GOOD                   = "GOOD";
	private static final String   _BAD                    = "BAD";
	long                          time_1_start            = 0;
	long                          time_2_end              = 0;
	private static final boolean  _APPROACH_HADOOP        = false;     // true:Hadoop;
	                                                                    // false:RMI

	private ComputeEngineController   controller            = new RMIComputeEngineController();

	static
	{
		_DEBUG_1 = true;
	}

	public MedicineService()
	{
	}

	/**
	 * Builds TEMP_DIR_IMAGE + "/" + name and checks the canonical form of that path against the
	 * canonical temp directory. Path.startsWith compares whole name elements. With a temp
	 * directory of /data/img, "a.png" passes, while "../etc/x" and "/data/img2/x" fail and throw
	 * IllegalArgumentException. The uncanonicalized joined string is returned. A canonicalization
	 * IOException is also thrown again as IllegalArgumentException.
	 */
	private static String resolveImagePath(String name)
	{
		String path = AiGlobal.TEMP_DIR_IMAGE + "/" + name;
		try
		{
			File base = new File(AiGlobal.TEMP_DIR_IMAGE + "/").getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			if (!target.toPath().startsWith(base.toPath()))
			{
				throw new IllegalArgumentException("Invalid file name: " + name);
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Invalid file name: " + name, e);
		}
		return path;
	}

	/** 本地路径须在图片目录内 */
	private static String resolveLocalPath(String path)
	{
		// Makes the path relative to the absolute temp directory and sends it back through
		// resolveImagePath. For example, /data/img/a/b.png gives a/b.png, which resolves to
		// /data/img/a/b.png, while /etc/x gives ../../etc/x, which is rejected. A relative input
		// is first made absolute against the working directory.
		return resolveImagePath(Paths.get(AiGlobal.TEMP_DIR_IMAGE).toAbsolutePath()
				.relativize(Paths.get(path).toAbsolutePath()).toString());
	}

	/**
	 * 图片诊断接口
	 * 
	 * @param fileUrl
	 *            图片的文件名
	 * @return String
	 */
	@WebMethod
	public String Img2Diag4RJH(String fileUrl)
	{
		String imageFile = "";
		// 封装文件名
		imageFile = resolveImagePath(fileUrl);
		return img2Diag(imageFile, ImageArrayUtils._GRAY);
	}

	/**
	 * 市上传图片
	 * 
	 * @param fileUrl
	 *            图片的路径
	 * @return String
	 */
	@WebMethod
	public String Img2Diag4City(String fileUrl)
	{
		String imageFile = fileUrl;
		// 通过http的方式下载图片
		if (fileUrl.startsWith("http"))
		{
			int queryIndex = fileUrl.indexOf('?', 0);
			imageFile = fileUrl.substring(fileUrl.lastIndexOf("/") + 1,
					queryIndex < 0 ? fileUrl.length() : queryIndex);
			// The name is checked before the download, so nothing is written outside the temp
			// directory.
			imageFile = resolveImagePath(imageFile);
			DownloadTools.downlaodImage(imageFile, fileUrl);
		}
		else
		{
			// A value that does not start with http is treated as a local path and must lie inside
			// the temp directory.
			imageFile = resolveLocalPath(fileUrl);
		}
		return img2Diag(imageFile, ImageArrayUtils._GRAY);
	}

	/**
	 * 公共访问入口
	 * 
	 * @param imageFile
	 * @param channel
	 * @return json字符串集合
	 */
	private String img2Diag(String imageFile, int channel)
	{
		String                      returnStr = null;
		List<Set<Tuple<Integer>>>   targetEdgeSet;
		List<Set<Tuple<Integer>>>   interstEdgeSet;
		// 开启监控
		ImageProcess.onMonitor(new ImageMonitor());
		Map<String, Object> procResults = ImageProcess.process(imageFile, channel);
		// These unchecked casts take the TUPLES, INTEREST_TUPLES and DIAGNOSE entries of the
		// result map. A value of another type throws ClassCastException.
		targetEdgeSet = (List<Set<Tuple<Integer>>>) procResults.get("TUPLES");
		interstEdgeSet = (List<Set<Tuple<Integer>>>) procResults.get("INTEREST_TUPLES");
		String dummyDiag = (String) procResults.get("DIAGNOSE");
		returnStr = packageJson(dummyDiag, targetEdgeSet, interstEdgeSet);
		return returnStr;
	}

	/**
	 * 中间过程接口，传入图片，传出相应分割的算子
	 * 
	 * @param fileUrl
	 * @return JSON字符串集合
	 */
	@WebMethod
	public String Img2Monitor(String fileUrl)
	{
		String                    returnStr = null;
		String                    imageFile = "";
		// 封装文件名
		imageFile = resolveImagePath(fileUrl);
		Map<String, Object>       procResults = ImageProcess.monitor(imageFile);
		// monitor returns a list of tuple-set lists under INTERIM_TUPLES, and it is written as
		// nested JSON arrays.
		List<List<Set<Tuple<Integer>>>> InterimEdgeSetList = (List<List<Set<Tuple<Integer>>>>) procResults
				.get("INTERIM_TUPLES");
		JSONObject json = new JSONObject();
		json.put("segement", InterimEdgeSetList);
		returnStr = json.toString();
		return returnStr;
	}

	/**
	 * 中间接口，传入图片路径，传出分割的算子
	 * 
	 * @param fileUrl
	 * @return JSON字符串集合
	 */
	@WebMethod
	public String CityImg2Monitor(String fileUrl)
	{
		String                    returnStr = null;
		String                    imageFile = fileUrl;
		if (fileUrl.startsWith("http"))
		{
			int queryIndex = fileUrl.indexOf('?', 0);
			imageFile = fileUrl.substring(fileUrl.lastIndexOf("/") + 1,
					queryIndex < 0 ? fileUrl.length() : queryIndex);
			imageFile = resolveImagePath(imageFile);
			DownloadTools.downlaodImage(imageFile, fileUrl);
		}
		else
		{
			imageFile = resolveLocalPath(fileUrl);
		}
		Map<String, Object>       procResults = ImageProcess.monitor(imageFile);
		List<List<Set<Tuple<Integer>>>> InterimEdgeSetList = (List<List<Set<Tuple<Integer>>>>) procResults
				.get("INTERIM_TUPLES");
		JSONObject json = new JSONObject();
		json.put("segement", InterimEdgeSetList);
		returnStr = json.toString();
		return returnStr;
	}

	/**
	 * 无需图片路径，自动获取图片集合的诊断
	 * 
	 * @param fileUrl
	 * @return json字符串数组
	 */
	@WebMethod
	public String Img2Diag4Batch(String fileUrl)
	{
		// The batch always covers the whole image temp directory, whatever fileUrl holds.
		return diagImgFromRHash(true);
	}

	/**
	 * 无需图片路径，自动获取图片集合的训练
	 * 
	 * @param posSubDir
	 * @param negSubDir
	 * @return
	 */
	@WebMethod
	public String Img2Training4Batch(String posSubDir, String negSubDir)
	{
		// Removes the static monitor that img2Diag installs, so ImageProcess runs without one
		// during training.
		ImageProcess.offMonitor();
		// Both subdirectory names are checked against the temp directory before any command is
		// registered.
		String dir1 = resolveImagePath(posSubDir);
		String dir2 = resolveImagePath(negSubDir);
		return trainImgFromRHash(dir1, dir2, true);
	}

	public String diagImgFromRHash(boolean isController)
	{
		String diagResult = null;
		// The namespace is registered only if it is missing, so repeated batches share one
		// namespace.
		if (!controller.containsNamespace(_SPACE))
		{
			controller.registerNamespace(_SPACE);
		}
		diagResult = diagControllerProcess();
		return diagResult;
	}

	public String trainImgFromRHash(String posSubDir, String negSubDir, boolean isController)
	{
		String trainResult = null;
		if (!controller.containsNamespace(_SPACE))
		{
			controller.registerNamespace(_SPACE);
		}
		trainResult = trainControllerProcess(posSubDir, negSubDir);
		return trainResult;
	}

	// ------------------------------------------------------------------ Map
	// Reduced,Using RMI as Controller
	// ------------------------------------------------------------------
	private String diagControllerProcess()
	{
		// Only file names are collected. Each command gets the temp directory and one name, and
		// that name is also its registration key.
		ArrayList<File> files = FileUtils.getListFiles(AiGlobal.TEMP_DIR_IMAGE);
		System.out.println(AiGlobal.TEMP_DIR_IMAGE + ":" + files.size() + "张图片");
		List<String> fileNames = new ArrayList<String>();
		for (File file : files)
		{
			fileNames.add(file.getName());
		}
		if (fileNames.size() > 0)
		{
			for (String fileName : fileNames)
			{
				controller.registerCommand(_SPACE, fileName,
						new ProcessImageCommand(AiGlobal.TEMP_DIR_IMAGE, fileName));
			}
			controller.run(_SPACE);
			// An error from any command drops every result: the errors are printed, the namespace
			// is cleared and "" is returned.
			if (!controller.getErrors(_SPACE).isEmpty())
			{
				for (Throwable e : controller.getErrors(_SPACE))
				{
					e.printStackTrace();
				}
				controller.clearAll(_SPACE);
				return "";
			}
			JSONArray jArr = new JSONArray();
			JSONObject jObj = null;
			ConcurrentMap<String,Object> results = controller.getExecutionResults(_SPACE);
			// The per-shape counts are only printed to the console and are not part of the
			// response.
			for (Map.Entry<Object, Object> entry : controller.getLocalMap(_SPACE, "shapeCount").entrySet())
			{
				System.out.println(entry.getKey() + ":" + entry.getValue());
			}	
			// Each execution result becomes {"img": key, "diagInfo": value}, and these are
			// collected into one JSON array.
			for(String imgKey:results.keySet()){
				jObj = new JSONObject();
				jObj.put("img", imgKey);
				jObj.put("diagInfo", results.get(imgKey));
				jArr.put(jObj);
			}

			String result = jArr.toString();
			controller.clearAll(_SPACE);
			return result;
		}
		else
		{
			// An empty directory also returns "", the same value as a failed run.
			return "";
		}
	}

	private String trainControllerProcess(String posSubDir, String negSubDir)
	{
		// The model parameters go into this map under "paras" before any command is registered or
		// run.
		DistributedConcurrentHashMap<Object, Object> map = controller.getLocalMap(_SPACE, "RJH_TRAINING_MAP");
		ModelBayesianGraph  model = new ModelBayesianGraph();
		// If load fails, the parameters of the newly built model are used instead.
		if (model.load(AiGlobal.CANDIATE_MODEL))
		{
			// ok
		}
		else
		{
			System.out.println("使用系统内存");
		}
		if (_DEBUG_1)
		{
			System.out.println(
					"[DEBUG-1] The Current Training Parmeters:\n" + model.stringParamsTag());
		}
		map.put("paras", model.getParas());
		int totalCount = 0;
		// init training submit
		ArrayList<File> filesPos = FileUtils.getListFiles(posSubDir);
		if (_DEBUG_1)
		{
			System.out.println(posSubDir + ":" + filesPos.size() + "张图片");
		}
		List<String> fileNamesPos = new ArrayList<String>();
		for (File file : filesPos)
		{
			// Absolute paths serve as both the command key and the command argument, so files with
			// the same name in the two directories do not collide.
			fileNamesPos.add(file.getAbsolutePath());
		}
		if (fileNamesPos.size() > 0)
		{
			for (String file : fileNamesPos)
			{
				controller.registerCommand(_SPACE, file, new TrainingImageCommand(file, _GOOD));
			}
		}
		ArrayList<File> filesNeg = FileUtils.getListFiles(negSubDir);
		if (_DEBUG_1)
		{
			System.out.println(negSubDir + ":" + filesNeg.size() + "张图片");
		}
		List<String> fileNamesNeg = new ArrayList<String>();
		for (File file : filesNeg)
		{
			fileNamesNeg.add(file.getAbsolutePath());
		}
		if (fileNamesNeg.size() > 0)
		{
			for (String file : fileNamesNeg)
			{
				controller.registerCommand(_SPACE, file, new TrainingImageCommand(file, _BAD));
			}
		}
		// One run executes the GOOD and BAD commands together.
		controller.run(_SPACE);
		// Check Errors
		if (_DEBUG_3)
		{
			System.out.println(
					"4.1---Has errors : " + controller.getErrors(_SPACE).size());
		}
		// Same all-or-nothing rule as the diagnosis batch: one error clears the namespace and
		// returns "".
		if (!controller.getErrors(_SPACE).isEmpty())
		{
			for (Throwable e : controller.getErrors(_SPACE))
			{
				e.printStackTrace();
			}
			controller.clearAll(_SPACE);
			return "";
		}
		// Extract Features & Model Training
		if (_DEBUG_3)
		{
			System.out.println(
					"4.2---Distributed map Size : "
							+ controller.getLocalMap(_SPACE, rmiMaps[_AREAS]).size()
							+ ","
							+ controller.getLocalMap(_SPACE, rmiMaps[_STRIP]).size()
							+ ","
							+ controller.getLocalMap(_SPACE, rmiMaps[_STRUC]).size());
		}
		// One HashMap per entry in rmiMaps, kept in the same order. Each map goes from a key
		// sequence to the Double array that EigenUtils.string2Double parses from the stored
		// string.
		Map[] maps = new Map[_COUNT];
		for (int i = 0; i < maps.length; i++)
		{
			maps[i] = new HashMap<String, Double[]>();
		}
		// Debridge
		for (int i = 0; i < maps.length; i++)
		{
			for (Map.Entry<Object, Object> entry : controller.getLocalMap(_SPACE, rmiMaps[i]).entrySet())
			{
				String keyseq  = (String) entry.getKey();
				String eigenStr  = (String) entry.getValue();
				if(_DEBUG_1){
					System.out.println(keyseq+" : "+eigenStr);				
				}
				Double[] eigens = EigenUtils.string2Double(eigenStr);
				maps[i].put(keyseq, eigens);
			}
		}
		if (maps != null && maps.length > 0)
		{
			ModelSVMGraph ig = new ModelSVMGraph();
			ig.setMap(maps);
			// The indices are checked in order 0, 1, 2. Each index that ModelSVMGraph.isBitmap
			// accepts, and whose map is not empty, calls setModel with the weights
			// distributeWeight builds from that map.
			for (int i = 0; i < maps.length; i++)
			{
				if (ModelSVMGraph.isBitmap(i) && maps[i] != null && maps[i].size() > 0)
				{
					ig.setModel(ig.distributeWeight(maps[i]));
				}
			}
		}
		// get Execution Count Results
		ConcurrentMap<String, Object> results = controller.getExecutionResults(_SPACE);
		if (_DEBUG_3)
		{
			System.out.println(
					"4.4---Execution results Size : "
							+ controller.getExecutionResults(_SPACE).size());
		}
		// Each execution result is a count string. For example, results "3" and "5" give
		// "Processed files #: 8".
		for (String imgKey : results.keySet())
		{
			String countStr = (String) results.get(imgKey);
			totalCount += Integer.valueOf(countStr);
		}
		
		if (_DEBUG_2)
		{
			System.out.println("4.5---Execution total Count : " + totalCount);
		}

		String result = "Processed files #: " + totalCount;
		// Clearing comes after the results are read, so the next batch starts with no commands,
		// errors or results in the namespace.
		controller.clearAll(_SPACE);
		if (_DEBUG_2)
		{
			System.out.println("4.6---Return Result : " + result);
		}
		return result;
	}

	private String diagnoseImg2Str(String fileUrl)
	{
		String                        returnStr = null;
		String                        imageFile = "";
		// 封装文件名
		imageFile = resolveImagePath(fileUrl);
		// This uses the one-argument process and installs no monitor, unlike img2Diag.
		Map<String, Object>           procResults = ImageProcess.process(imageFile);
		List<Set<Tuple<Integer>>>     targetEdgeSet = (List<Set<Tuple<Integer>>>) procResults
				.get("TUPLES");
		List<Set<Tuple<Integer>>>     interestEdgeSet = (List<Set<Tuple<Integer>>>) procResults
				.get("INTEREST_TUPLES");
		String                        dummyDiag = (String) procResults.get("DIAGNOSE");
		returnStr = packageJson(dummyDiag, targetEdgeSet, interestEdgeSet);
		return returnStr;
	}

	// ----------------------------------------------------------------------------------

	/**
	 * 图片诊断接口
	 * 
	 * @param fileUrl
	 *            图片的文件名
	 * @return String
	 */
	@WebMethod
	public String Img2Diag4HS(String fileUrl)
	{
		String                        returnStr;
		String                        imageFile = "";
		// 封装文件名
		imageFile = resolveImagePath(fileUrl);
		// No onMonitor call is made here, so the run uses whatever monitor state ImageProcess
		// already has.
		Map<String, Object>           procResults = ImageProcess.process(imageFile);
		List<Set<Tuple<Integer>>>     targetEdgeSet = (List<Set<Tuple<Integer>>>) procResults
				.get("TUPLES");
		List<Set<Tuple<Integer>>>     interstEdgeSet = (List<Set<Tuple<Integer>>>) procResults
				.get("INTEREST_TUPLES");
		String                        dummyDiag = (String) procResults.get("DIAGNOSE");
		returnStr = packageJson(dummyDiag, targetEdgeSet, interstEdgeSet);
		return returnStr;
	}

	@Deprecated
	public String diagnose()
	{
		String[] strings = { "良性", "恶性" };
		Random   random  = new Random();
		// nextInt(2) returns 0 or 1 with equal chance, so either label is returned.
		int      i       = random.nextInt(2);
		return strings[i];
	}

	/**
	 * Puts diag under "result" and the list under "sets". If JSONObject throws JSONException, the
	 * method returns null.
	 */
	public String packageJson(String diag, List<Set<Tuple<Integer>>> setlist)
	{
		String     result = null;
		JSONObject json   = new JSONObject();
		try
		{
			json.put("result", diag);
			json.put("sets", setlist);
			result = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Puts diag under "result", the target sets under "target" and the interest sets under
	 * "interest". If JSONObject throws JSONException, the method returns null.
	 */
	public String packageJson(String diag, List<Set<Tuple<Integer>>> targetSetlist,
			List<Set<Tuple<Integer>>> interestSetlist)
	{
		String     result = null;
		JSONObject json   = new JSONObject();
		try
		{
			json.put("result", diag);
			json.put("target", targetSetlist);
			json.put("interest", interestSetlist);
			result = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static void main(String[] args)
	{
		MedicineService msc = new MedicineService();
		// Needs at least one argument. "agent" passes false as isController and any other value
		// passes true. The returned JSON is not printed.
		System.out.println(args[0]);
		if (args[0].equals("agent"))
		{
			msc.diagImgFromRHash(false);
		}
		else
		{
			msc.diagImgFromRHash(true);
		}
	}
}
