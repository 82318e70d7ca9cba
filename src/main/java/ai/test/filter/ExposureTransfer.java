/*
 * Supplies the curve that the parent turns into a lookup table. The three settings must be stored
 * before makeTable runs, because the table is built from them.
 */
package ai.test.filter;

public class ExposureTransfer extends TestExposureTransfer{
	private double exposure;
	private double offset;
	private double gamma;
	
	public ExposureTransfer(){
		this.exposure = 0.0;
		this.offset = 0.0;
		this.gamma = 1.0;
		table = makeTable();
	}
	
	public ExposureTransfer(double exposure, double offset, double gamma){
		this.exposure = exposure;
		this.offset = offset;
		this.gamma = gamma;
		table = makeTable();
	}
	
	@Override
	protected double transferFunction(double input){
		double exposure = Math.pow(1.37, this.exposure);
		double a = Math.pow(6, -offset);
		double b = 2/(1.0+Math.exp(-4*offset))-1;
		// With the defaults 0, 0, 1, both factors are 1 and b is 2/2-1 = 0, so the input comes
		// back unchanged.
		return Math.pow(a * exposure * input + b, 1/gamma);
	}

}
