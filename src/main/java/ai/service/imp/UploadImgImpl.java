/*
 * Decodes an image from Base64 text or downloads it from a URL, saves it into the shared temporary
 * image directory, and runs Tesseract OCR on the saved file to return the recognized text. Both
 * recognition paths write the file to disk first, then point the shared Tesseract instance at the
 * classpath root as its data path before calling doOCR. saveUrlHadoop only copies a file through
 * HadoopUtil into the same directory under a timestamped name and returns the new path. Caught
 * exceptions are printed, and the method then returns null or a fixed error text instead of
 * throwing.
 */
package ai.service.imp;

import ai.utils.AiGlobal;
import ai.utils.HadoopUtil;
import ai.utils.image.ImgType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import java.util.Base64;

public class UploadImgImpl implements UploadImg {
    /**
     * Reused by both recognition methods, and each call sets the data path again before OCR.
     */
    private final ITesseract instance = new Tesseract(); // JNA interface mapping, one per request
    /**
     * Filesystem path of the classpath root, which is passed to Tesseract as its data path.
     */
    private final String datapath = getClass().getResource("/").getPath();

	private static final File saveDir = new File(AiGlobal.TEMP_DIR_IMAGE); // 图片存储的位置
    
    static {
        // Runs once at class load, so every later write into saveDir has an existing parent
        // directory.
        if(!saveDir.exists()) {
            saveDir.mkdirs();
        }
    }

    @Override
    public String uploadImgRecg(String name, String imgStr) {
        String result = null;
        File desFile = null;
        byte[] imgBytes = null;
        FileOutputStream fos = null;


        // A missing image yields an empty string, unlike the null returned when decoding, writing
        // or OCR fails.
        if (imgStr == null) { //图像数据为空
            return "";
        }


        try {
            // Only the last path component of name is kept, so "x/y/a.png" becomes saveDir/a.png,
            // and a file already there is overwritten.
            desFile = new File(saveDir, new File(name).getName()); // 按信息名称重新设置名称

            // The MIME decoder accepts Base64 text that is split by line breaks.
            imgBytes = Base64.getMimeDecoder().decode(imgStr);
            fos = new FileOutputStream(desFile);
            fos.write(imgBytes);
            fos.flush();
            // Closing before OCR ensures all bytes are on disk when Tesseract opens the file.
            fos.close();

            instance.setDatapath(new File(datapath).getPath());
            result = instance.doOCR(desFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TesseractException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 图片存储到服务器
     * 通过 fileUrl 保存图片到本地
     * @return result
     */
    @Override
    public String saveUrlRecg(String fileUrl) {
        String result = null;
        String imageName = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        File desFile = null;
        String suffix = null;
        ByteArrayOutputStream	baos = null;

        try {
            fileUrl = fileUrl.trim();
            URL url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();

            /** 写入图片文件 **/
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Buffers the whole response body in memory in 1 KB chunks until read returns -1.
            while((len = in.read(buffer)) > -1 ) {
                baos.write(buffer, 0, len);
            }
            baos.flush();

            /** 保存图片类型 **/
            suffix = ImgType.getImageType(baos.toByteArray());
            // Returns the error text without writing a file, and the finally block still closes
            // the streams and connection.
            if(suffix == "") {
                result = "识别错误";
                return result;
            }

            /** 保存图片名称 **/
            imageName = "ld_wx_" + (System.currentTimeMillis()/100) + "_";
            // The detected type string is used as-is as the temp file's ending.
            desFile = File.createTempFile(imageName, suffix, saveDir); // 同一时刻的图片各有其名
            in = new ByteArrayInputStream(baos.toByteArray());

            /** 写入硬盘 **/
            out = new FileOutputStream(desFile);
            baos.writeTo(out);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs on normal completion, on caught exceptions and on the early return
            // above.
            if(baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(conn != null) {
                conn.disconnect();
            }
        }

        try {
            // OCR runs only after the finally block, when the output stream has been closed.
            instance.setDatapath(new File(datapath).getPath());
            // trim strips surrounding whitespace and newlines from the OCR text.
            result = instance.doOCR(desFile).trim();
        } catch (TesseractException e) {
            e.printStackTrace();
        }

        // A failed OCR leaves result null, which is reported with the same text as an unknown
        // image type.
        if(result == null) result = "识别错误";
        return result;
    }

    /**
     * 将文件保存到hadoop
     * @param fileUrl 被保存的文件名称（含路径）
     * @return 保存后的名字（含路径）
     */
    public String saveUrlHadoop(String fileUrl) {
        String result=null;
        // 取出 文件的扩展名
        int start = fileUrl.lastIndexOf("/")+1;
        // For "/data/img/a.b.png", start is 10 and the last dot is at 13, giving prefix "a.b" and
        // suffix ".png". For "/dir.v2/file", the dot lies before start, so end is the length and
        // the suffix is empty.
        int end = fileUrl.lastIndexOf(".") < start ? fileUrl.length() : fileUrl.lastIndexOf(".");
        String prefix = fileUrl.substring(start,end);
        String suffix = fileUrl.substring(end);
        long cur = System.currentTimeMillis();

        String fileName = prefix+"_"+cur+suffix;
        File file = new File(saveDir,fileName);
        HadoopUtil.writeFile(fileUrl,file);
        // The returned path joins TEMP_DIR_IMAGE and the new name with "/", rather than using the
        // File object's own path.
        result = AiGlobal.TEMP_DIR_IMAGE+"/"+fileName;

        return result;
    }

}
