/*
 * Web service contract: recognize an image from uploaded content or a URL.
 */
package ai.service.imp;

import javax.jws.WebService;

@WebService
public interface UploadImg{
	public String uploadImgRecg(String imgName, String imgContent);
	public String saveUrlRecg(String url);

}
