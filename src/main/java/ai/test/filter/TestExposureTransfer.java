/*
 * Maps 8-bit pixel values through a 256-entry lookup table built from an overridable transfer
 * curve; main writes eight adjusted copies of one image using ExposureTransfer. makeTable samples
 * the curve, and transfer replaces each input value with its table entry. A table must therefore
 * exist, from a subclass constructor or from setTable, before transfer is called.
 */
package ai.test.filter;

import ai.utils.ShapeUtils;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TestExposureTransfer {
	protected int table[];

	public TestExposureTransfer(){
		
	}

	public int[] makeTable(){
		int table[] = new int[256];
		for (int i = 0; i < 256; i++) {
			transferFunction(i/255f);
			// Index i is sampled at i/255, scaled back by 255, truncated by the int cast and then
			// clamped. For example, a curve value of 1.2 gives 306, which is stored as 255.
			table[i] = clamp((int) (255 * transferFunction(i / 255f)));
		}
		return table;
	}

	public int clamp(int pixel){
		pixel = pixel > 255 ? 255 : pixel;
		pixel = pixel < 0 ? 0 : pixel;
		return pixel;
	}

	protected double transferFunction(double v){
		return 0;
	}

	public int[] transfer(int[] input){
		int transfered[] = new int[input.length];
		for(int i=0;i<input.length;i++)
			transfered[i] = table[input[i]];
		return transfered;
	}

	public int[] getTable(){
		return table;
	}
	
	public void setTable(int[] table){
		this.table = table;
	}
	
	public static void main(String[] args) throws IOException{
		int[] img = ShapeUtils.readImg("/home/demo/b.jpg");
		int width = ImageIO.read(new File("/home/demo/b.jpg")).getWidth();
		
		ExposureTransfer ef = null;
		int[] output = null;
		
		ef = new ExposureTransfer(0, 0.3, 1);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b1.jpg", output, width);
		
		ef = new ExposureTransfer(0, -0.3, 1);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b2.jpg", output, width);
		
		ef = new ExposureTransfer(10, 0, 1);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b3.jpg", output, width);
		
		ef = new ExposureTransfer(-10, 0, 1);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b4.jpg", output, width);
		
		ef = new ExposureTransfer(0, 0, 0.5);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b5.jpg", output, width);
		
		ef = new ExposureTransfer(0, 0, 2);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b6.jpg", output, width);

		ef = new ExposureTransfer(5, -0.3, 0.5);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b7.jpg", output, width);

		ef = new ExposureTransfer(-5, 0.3, 2);
		output = ef.transfer(img);
		ShapeUtils.writeImg("/home/demo/b8.jpg", output, width);
	}

}
