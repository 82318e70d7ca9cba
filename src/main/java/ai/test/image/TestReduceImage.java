/*
 * Writes a reduced copy of every image in a fixed sample folder into a sibling folder with "_mini"
 * appended to its name. Only plain files directly inside the folder are handled, and each keeps
 * its name in the output folder.
 */
package ai.test.image;

import ai.test.TestUtil;
import ai.utils.image.ImageArrayUtils;
import ai.utils.image.RGB;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TestReduceImage extends  TestUtil{
	private static final String inDir = "D:/Test/sample/井盖丢失";
	private static final String outDir = inDir+"_mini";
	public static void main(String args[]) throws IOException{
		reduceImage( args);
	}
	public static void reduceImage( String args[]) throws IOException{
		List<String> fileList = listFiles(inDir);
		for(String dir:fileList){
			String fdir = inDir+"/"+dir;
			System.out.println(fdir);
			// Each file is reduced by ImageArrayUtils.reduceImage with the value 2, and the RGB
			// grid it returns is written as a JPEG.
			RGB[][] rgbs=ImageArrayUtils.reduceImage(fdir, 2);
			ImageArrayUtils.writeImageFromArray(outDir+"/"+dir,"jpg",rgbs);
			fdir = outDir+"/"+dir;
		}
		
	}
	/**
	 * Returns the bare names of the non-directory entries directly in dir, without recursion;
	 * try-with-resources closes the directory stream even if reading throws.
	 */
	public static List<String> listFiles(String dir) throws IOException {
	    List<String> fileSet = new ArrayList<String>();
	    try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir))) {
	        for (Path path : stream) {
	            if (!Files.isDirectory(path))
	                fileSet.add(path.getFileName().toString());
	        }
	    }
	    return fileSet;
	}
}
