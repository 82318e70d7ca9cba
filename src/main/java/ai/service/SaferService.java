/*
 * Web service that takes an image, either as a name under the temporary image directory or as a
 * name plus bytes that it first writes there. It runs SaferProcess on that file and returns JSON
 * holding the diagnosis under "result" and the tuple sets under "sets". Every name goes through
 * resolveImagePath, and a rejected name makes the call return null.
 */
package ai.service;

import ai.graph.Tuple;
import ai.service.imp.SaferProcess;
import ai.utils.AiGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.json.JSONException;
import org.json.JSONObject;

@WebService
public class SaferService {

	private static final boolean _APPROACH_HADOOP = false;

	@WebMethod
	public String Img3Diag4RJH(String fileUrl) {
		String returnStr = null ;

		String ImageFile = "";
		try {
			// A name that resolves outside the image directory ends the call here with null.
			ImageFile = resolveImagePath(fileUrl);
		} catch (IOException e) {
			e.printStackTrace();
			return returnStr;
		}
		returnStr= SaferImageProcess(ImageFile);
		return  returnStr;
	}
	
	/**
	 * @param fileName 图片名
	 * @param bytes 图片
	 * @return
	 */
  @WebMethod
  public String SaferImageService(String fileName, byte[] bytes) {
	  String returnStr = null;
	  String imageFile = "";
	  FileOutputStream fos = null;
	  
	  try {
		  imageFile = resolveImagePath(fileName);
	  } catch (IOException e) {
		  e.printStackTrace();
		  return returnStr;
	  }
	 
	  try {
			// 图片文件夹不存在时先建好
			new File(imageFile).getParentFile().mkdirs();
			// Write errors are only printed, so processing below still runs on whatever file is at
			// the path.
			fos = new FileOutputStream(imageFile);
			fos.write(bytes);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	  
	  returnStr = SaferImageProcess(imageFile);
	  return returnStr ;
  }

  /**
   * Compares canonical paths, so ../ segments are resolved before the check. For example,
   * "../x.png" lands outside the base and throws, "a/b.png" passes, and an empty name resolves to
   * the base itself and also throws.
   */
  private static String resolveImagePath(String name) throws IOException {
	  String path = AiGlobal.TEMP_DIR_IMAGE + "/" + name;
	  File base = new File(AiGlobal.TEMP_DIR_IMAGE + "/").getCanonicalFile();
	  File target = new File(path).getCanonicalFile();
	  if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
		  throw new IOException("Invalid image file name: " + name);
	  }
	  return path;
  }
  
  /**
   * Returns null when the JSON library raises JSONException.
   */
  public String packageJson(String diag,List<Set<Tuple<Integer>>> setlist) {
	  String str = null ;
	  JSONObject json = new JSONObject();
	try {
		json.put("result", diag);
		json.put("sets", setlist);
		str = json.toString();
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	return str ;
  }
  
  public String SaferImageProcess(String FileName){
	  String returnStr = null;
		Map<String,Object> procResults = SaferProcess.process(FileName) ;
		List<Set<Tuple<Integer>>> edgeSet = (List<Set<Tuple<Integer>>>) procResults.get("TUPLES");
		String dummyDiag = (String)procResults.get("DIAGNOSE");
		returnStr =packageJson(dummyDiag, edgeSet) ;
		
		return returnStr ;
  }
}
