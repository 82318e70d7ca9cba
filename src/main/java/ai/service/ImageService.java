/*
 * Provides web operations for image work. Upload and URL recognition go to a new UploadImgImpl on
 * each call, and addBackground goes to BackgroundShading. Img2BP4Batch registers a "bp" namespace
 * on this object's RMI controller if it is missing, then runs the BP trainer that a constant
 * selects. generations, enhanceImage and caption parse a JSON request with Gson. generations
 * passes the prompt through translateProcess.zhToEnglish and posts the request to a remote HTTP
 * endpoint. The other two download the image into a temp directory and hand it to
 * ImageServiceProcess.
 */
package ai.service;

import ai.distribute.computeEngine.ComputeEngineController;
import ai.distribute.computeEngine.RMIComputeEngineController;
import ai.graph.Tuple;
import ai.grid.common.BackgroundShading;
import ai.service.imp.ImageServiceProcess;
import ai.service.imp.TranslateProcess;
import ai.service.imp.UploadImgImpl;
import ai.service.pojo.CaptionRequest;
import ai.service.pojo.EnhanceImageRequest;
import ai.service.pojo.GenerationsRequest;
import ai.training.bp.BPTraining;
import ai.training.bp.BPTrainingArealy;
import ai.training.bp.BPTrainingDistributely;
import ai.utils.AiGlobal;
import ai.utils.DownloadTools;
import ai.utils.ServiceGlobal;
import ai.utils.qa.HttpUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.json.JSONException;
import org.json.JSONObject;

@WebService
public class ImageService
{
	private Gson               gson               = new Gson();
	private ImageServiceProcess    imageServiceProcess    = new ImageServiceProcess();
	private TranslateProcess translateProcess = new TranslateProcess();
	private static boolean     _DEBUG_1           = false;
	private static boolean     _DEBUG_2           = false;
	private static boolean     _DEBUG_3           = false;

	/**
	 * bpControllerProcess reads this value: 0 to 3 select BPTrainingArealy and 4 selects
	 * BPTrainingDistributely, so the distributed trainer runs.
	 */
	private static final int               _APPROACH_BP_TARGET      = 4;
	private ComputeEngineController            controller      = new RMIComputeEngineController();
	static
	{
		_DEBUG_1 = true;
	}

	@WebMethod
	public String Img2Str4Upload(String imgName, String imgData)
	{
		UploadImgImpl uploadImg = new UploadImgImpl();
		return uploadImg.uploadImgRecg(imgName, imgData);
	}

	@WebMethod
	public String Img2Str4Url(String fileUrl)
	{
		UploadImgImpl uploadImg = new UploadImgImpl();
		return uploadImg.saveUrlRecg(fileUrl);
	}

	/**
	 * 生成的HTML前端，加上背景
	 * 
	 * @param html
	 * @return 背景图片HTML
	 */
	@WebMethod
	public String addBackground(String html)
	{
		return BackgroundShading.addBackgroundHtml(html);
	}

	// -------------------------------------------------------------------------------------------------------
	//												BP REGION
	// -------------------------------------------------------------------------------------------------------
	@WebMethod
	public String Img2BP4Batch(String dir, String outDir)
	{
		return bpImgFromRHash(dir, outDir, true);
	}

	/**
	 * The namespace is registered on the first call only, and later batch calls reuse it on the
	 * same controller.
	 */
	public String bpImgFromRHash(String dir, String outDir, boolean isController)
	{
		String trainResult = null;
		if (!controller.containsNamespace("bp"))
		{
			controller.registerNamespace("bp");
		}
		trainResult = bpControllerProcess(dir, outDir);
		return trainResult;
	}

	private String bpControllerProcess(String rootPath, String outDir)
	{
		String   result = "BP is done!";
		BPTraining       bpt    = null;
		// Any value outside 0 to 4 leaves bpt null, and bpProcess would then throw
		// NullPointerException.
		switch (_APPROACH_BP_TARGET)
		{
			case 0 :
			case 1 :
			case 2 :
			case 3 :
				bpt = new BPTrainingArealy(controller);
				break;
			case 4 :
				bpt = new BPTrainingDistributely(controller);
				break;
			default :
		}
		result = bpt.bpProcess(rootPath, outDir);
		return result;
	}

	@WebMethod
	public String generations(String json){
		GenerationsRequest req = gson.fromJson(json, GenerationsRequest.class);
		String zhStr = req.getPrompt();
		// The prompt is replaced inside the parsed request before it is serialized again. The
		// remote service gets the translated text, and the other fields are left as they were.
		req.setPrompt(translateProcess.zhToEnglish(zhStr));
		Map<String,String> header = new HashMap<String, String>();
		header.put("Content-type", "application/json");
		
		return HttpUtil.httpPost(ServiceGlobal.IMAGE_GENERATIONS_URL, header, gson.toJson(req), -1);
	}
	
	@WebMethod
	public String enhanceImage(String json){
		EnhanceImageRequest req = gson.fromJson(json, EnhanceImageRequest.class);
		
		List<File> fileList = new ArrayList<File>();
		
		String tempPath = AiGlobal.TEMP_DIR_PICTURE;
		File tmpFile = new File(tempPath);
		// mkdirs also creates any missing parent directories, so the temp directory is made on
		// first use.
		if(!tmpFile.exists()) 
		{
			tmpFile.mkdirs();
		}
		
		// The local file name is the last segment of the URL, so two requests whose URLs end in
		// the same name use the same path.
		String outputPath = tempPath + "/" + DownloadTools.extractFileName(req.getImageUrl());
		try {
			// If the download fails, the list stays empty and processing still runs with no files.
			fileList.add(DownloadTools.downloadAudio(req.getImageUrl(), outputPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String result = null;
		try {
			// An IOException here makes the method return null.
			result = imageServiceProcess.enhanceImage(fileList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@WebMethod
	public String caption(String json){
		CaptionRequest req = gson.fromJson(json, CaptionRequest.class);
		
		List<File> fileList = new ArrayList<File>();
		
		String tempPath = AiGlobal.TEMP_DIR_PICTURE;
		File tmpFile = new File(tempPath);
		if(!tmpFile.exists()) 
		{
			tmpFile.mkdirs();
		}
		
		String outputPath = tempPath + "/" + DownloadTools.extractFileName(req.getImageUrl());
		try {
			fileList.add(DownloadTools.downloadAudio(req.getImageUrl(), outputPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		JsonObject result = new JsonObject();
		// All three calls finish before any property is added. An IOException in any of them
		// therefore returns an empty object, serialized as {}.
		try {
			String samUrl = imageServiceProcess.sam(fileList);
			String classification = imageServiceProcess.resnetClassify(fileList);
			String caption = imageServiceProcess.getCaption(fileList);
			result.addProperty("classification", classification);
			result.addProperty("caption", caption);
			result.addProperty("samUrl", samUrl);
			result.addProperty("status", "success");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return gson.toJson(result);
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
}
