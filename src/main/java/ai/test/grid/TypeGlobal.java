package ai.test.grid;

/**
 * 
 * 区块类型
 * 
 */
public class TypeGlobal {
	
	/**
	 * 椭圆形
	 */
	public static final int OVAL_TYPE = 1;
	
	/**
	 * 长方形
	 */
	public static final int RECT_TYPE = 2;
	
	/**
	 * 其他类型
	 */
	public static final int OTHER_TYPE = 3;
	
	/**
	 * 类型数
	 */
	public static final int TYPE_NUM = 5;
}
