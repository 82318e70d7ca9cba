/*
 * Runs every image in a source folder through a fixed chain of filters and writes the image with
 * its outline drawn to the same file name in a debug folder.
 */
package ai.test.filter;

import ai.filter.ExposureFilter;
import ai.filter.fuzzy.GaussianFilter;
import ai.filter.fuzzy.MedianFilter;
import ai.filter.fuzzy.SoftLightFilter;
import ai.filter.grow.WandFilter;
import ai.filter.pass.HighPassFilter;
import ai.utils.image.ImageArrayUtils;
import ai.utils.image.ImageIOUtils;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * @title TestOutlineExtract.java
 * @description 轮廓提取示例
 */
public class TestOutlineExtract {
	public static void main(String[] args) {
		String rootPath="D:/Test/sample/rjh";
		String dstPath="D:/Test/debug";
		List<String> imageList=ImageIOUtils.listImages(rootPath);
		for(String image:imageList) {
			String orgImage=rootPath+"/"+image;
			String dstImage=dstPath+"/"+image;
			int[][] output=outlineExtract(orgImage);
			ImageIOUtils.writeImage(dstImage, "jpg", output);
		}
	}
	
	public static int[][] outlineExtract(String image){
		HighPassFilter highPass=new HighPassFilter(120);
		GaussianFilter gaussianBlur=new GaussianFilter(25);
		SoftLightFilter softLight=new SoftLightFilter();
		ExposureFilter exposure=new ExposureFilter(4.5, -0.75, 0.2);
		MedianFilter median=new MedianFilter(7);
		WandFilter wand=new WandFilter(150);
		BufferedImage bi=ImageIOUtils.readImage(image);
		int[][] input=ImageArrayUtils.imageToArray2D(bi);
		// First pass: the high-pass of the input is soft-light blended with its Gaussian blur, and
		// the blend then goes through the exposure filter.
		int[][] exposureOutput=exposure.filterExposure(softLight.filterBlend(highPass.filterHighPass(input),  gaussianBlur.filterGaussianBlur(input)));
		// The second pass repeats the high-pass and blur blend on the exposed image, blurs that
		// blend again and applies the median filter. The single gaussianBlur object serves all
		// three blur calls.
		int[][] medianOutput=median.filterMedian(gaussianBlur.filterGaussianBlur(softLight.filterBlend(highPass.filterHighPass(exposureOutput), gaussianBlur.filterGaussianBlur(exposureOutput))));
		// The last argument is 70% of input.length (the first array dimension), truncated to an
		// int.
		int[][] result=wand.filterWand(medianOutput, 5, (int)(input.length*0.7));
		return wand.drawOutline(input, result);
	}
}
