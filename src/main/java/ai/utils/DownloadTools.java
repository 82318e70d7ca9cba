/*
 * Downloads remote resources to local files. Images go through HttpURLConnection and are buffered
 * fully in memory; audio goes through Apache HttpClient and is streamed to disk. A helper takes
 * the last URL path segment as a file name. main fetches one configured sample URL into the
 * download data directory.
 */
package ai.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class DownloadTools {
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1 and returns all the bytes; the
	 * input stream is left open for the caller.
	 */
	public static byte[] readInputStream(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Any exception is printed and not rethrown, so the caller cannot tell whether the file at
	 * path was written.
	 */
	public static void downlaodImage(String path, String fileUrl){
		try {
			// 1.获取远程资源连接
			URL url = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 2.设置超时间为3秒
			conn.setConnectTimeout(3 * 1000);
			// 3.设置请求头 User-Agent
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			// 4.得到输入流
			InputStream inputStream = conn.getInputStream();
			// 获取字节数组
			byte[] getData = readInputStream(inputStream);

			// 文件保存位置
			File file = new File(path);

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(getData);
			if (fos != null) {
				fos.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			System.out.println("info:" + url + " download success \r\n ----path:" + path);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String extractFileName(String url){
		try{
			URL urlObj = new URL(url);
			String path = urlObj.getPath();
			return path.substring(path.lastIndexOf('/') + 1);
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Streams the GET response body to outputPath and returns that file, writing the body whatever
	 * the status code; I/O failures propagate as IOException.
	 */
	public static File downloadAudio(String audioUrl, String outputPath) throws IOException {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(audioUrl);
		try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
			File outputFile = new File(outputPath);
			try (InputStream inputStream = response.getEntity().getContent();
					FileOutputStream outputStream = new FileOutputStream(outputFile)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
			}
			return outputFile;
		}
	}
	public static void main(String[] args) throws IOException {
		String fileUrl = ServiceInfoConfig.get("download.sample.url");
		String imageFile = fileUrl;
		if (fileUrl.startsWith("http")) { // Use http(s), so needs to download
			// The name runs from the last slash to the first '?', so .../pic.jpg?v=2 gives
			// pic.jpg. With no '?', indexOf returns -1 and substring throws. Non-http values skip
			// the download entirely.
			String filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.indexOf('?',0));
			File dir = new File(ServiceInfoConfig.getDataDir("download"));
			dir.mkdirs();
			downlaodImage(new File(dir, filename).getPath(),fileUrl);
			System.out.println("finished");
		}
	}
}
