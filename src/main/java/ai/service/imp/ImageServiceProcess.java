package ai.service.imp;

import ai.service.pojo.Response;
import ai.utils.ServiceGlobal;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * ImageServiceProcess
 * <p>
 * Clients of the outside image model servers of ImageService (addresses in ServiceGlobal): the files are
 * uploaded as multipart/form-data parts "files", and the server answers {"status": "success", "data"}.
 * </p>
 */
public class ImageServiceProcess {

	private Gson gson = new Gson();

	/** @return the address of the enhanced image */
	public String enhanceImage(List<File> files) throws IOException {
		return upload(ServiceGlobal.IMAGE_ENHANCE_URL, files);
	}

	/** @return the address of the segmentation mask (SAM) */
	public String sam(List<File> files) throws IOException {
		return upload(ServiceGlobal.IMAGE_SAM_URL, files);
	}

	/** @return the class label (ResNet) */
	public String resnetClassify(List<File> files) throws IOException {
		return upload(ServiceGlobal.IMAGE_CLASSIFY_URL, files);
	}

	/** @return the caption text */
	public String getCaption(List<File> files) throws IOException {
		return upload(ServiceGlobal.IMAGE_CAPTION_URL, files);
	}

	private String upload(String url, List<File> files) throws IOException {
		if (url == null) {
			throw new IOException("No address configured for this server");
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (File file : files) {
			builder.addBinaryBody("files", file);
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			Response reply = response.getStatusLine().getStatusCode() / 100 == 2 ? gson.fromJson(body, Response.class)
					: null;
			if (reply == null || !"success".equals(reply.getStatus())) {
				throw new IOException("Failed reply from " + url + ": " + body);
			}
			return reply.getData();
		}
	}
}
