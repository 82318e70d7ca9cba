/*
 * Generates random test shapes as sets of tuples holding x, y and a shape type, sized by the array
 * passed to the constructor. getRandomTuples decides how many shapes to make for a type and calls
 * getTuples(int) once per shape, so each set in its list is one shape.
 */
package ai.test.grid;

import ai.graph.Tuple;
import ai.grid.impl.AreaImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 虚拟区域算法实现类
 * @see AreaImpl
 * 
 */
public class DummyArea extends AreaImpl<Integer>{
	
	private final int maxWidth;
	private final int maxHeight;
	
	public DummyArea(Integer[][] imageArray) {
		super();
		this.maxWidth = imageArray.length;
		// maxWidth is the row count and maxHeight the first row's length. y values are drawn
		// against maxWidth and x values against maxHeight. An array with no rows throws here.
		this.maxHeight = imageArray[0].length;
	}
	
	/**
	 * 获取开始节点
	 * @return
	 */
	public Set<Tuple<Integer>> getTuples() {
		Set<Tuple<Integer>> result = new HashSet<Tuple<Integer>>();
		return result;
	}
	
	/**
	 * 获取随机的虚拟区域
	 * @return
	 */
	public List<Set<Tuple>> getRandomTuples(int type) {
		List<Set<Tuple>> result = new ArrayList<Set<Tuple>>();
		Random random = new Random();
		
		//随机数
		if(TypeGlobal.OVAL_TYPE == type) {
			int t_num = random.nextInt(5) + 1;
			for(int i=0; i<t_num; i++) {
				Set<Tuple> t_tuple = getTuples(TypeGlobal.OVAL_TYPE);
				result.add(t_tuple);
			}
			return result;
		} else if(TypeGlobal.RECT_TYPE == type) {
			int j_num = 2;
			for(int j=0; j<j_num; j++) {
				Set<Tuple> j_tuple = getTuples(TypeGlobal.RECT_TYPE);
				result.add(j_tuple);
			}
			return result;
		} else if(TypeGlobal.OTHER_TYPE == type) {
			int o_num = random.nextInt(5) + 1;
			for(int k=0; k<o_num; k++) {
				Set<Tuple> o_tuple = getTuples(TypeGlobal.OTHER_TYPE);
				result.add(o_tuple);
			}
			return result;
		}
		return result;
	}
	
	/**
	 * 获取开始节点
	 * @param type 形状的类型
	 * @return
	 */
	public Set<Tuple> getTuples(int type) {
		Set<Tuple> result = new HashSet<Tuple>();
		Random random = new Random();
		switch (type) {
		case TypeGlobal.OVAL_TYPE:
			// pos (x,y)
			int set1_value = 60;
			// Both bounds need dimensions above 150, since Random.nextInt throws for a bound of
			// zero or less.
			int set1_x = set1_value + random.nextInt(maxHeight - 150);
			int set1_y = set1_value + random.nextInt(maxWidth - 150);
			Tuple tuple1 = new Tuple(set1_x,set1_y,type);
			result.add(tuple1);
			break;
		case TypeGlobal.RECT_TYPE:
			// Rectangle outline spanning 120 by 80 units from (x1, y1): with x1 = 10 and y1 = 5
			// the corners are (10,5), (130,5), (10,85) and (130,85).
			int set2_x1 = random.nextInt(maxHeight - 150);
			int set2_y1 = random.nextInt(maxWidth - 150);
			int set2_x2 = set2_x1;
			int set2_y2 = set2_y1 + 80;
			int set2_x3 = set2_x1 + 120;
			int set2_y3 = set2_y1;
			for(int i=set2_x1;i<=set2_x1 + 120;i++) {
				result.add(new Tuple(i,set2_y1,type));
			}
			for(int i=set2_x1;i<=set2_x2 + 120;i++) {
				result.add(new Tuple(i,set2_y2,type));
			}
			for(int i=set2_y1;i<=set2_y1 + 80;i++) {
				result.add(new Tuple(set2_x1,i,type));
			}
			for(int i=set2_y3;i<=set2_y3 + 80;i++) {
				result.add(new Tuple(set2_x3,i,type));
			}
			break;
		case TypeGlobal.OTHER_TYPE:
			int set3_x1 = random.nextInt(maxHeight - 150);
			// Adding 30 keeps y1 - 20, where both vertical strokes start, at 10 or more.
			int set3_y1 = 30 + random.nextInt(maxWidth - 150);
			int set3_x2 = set3_x1;
			int set3_y2 = set3_y1 + 20;
			int set3_x3 = set3_x1 + 20;
			int set3_y3 = set3_y1 - 20;
			int set3_x4 = set3_x1 + 40;
			int set3_y4 = set3_y1 - 20;
			for(int i=set3_x1;i<=set3_x1 + 60;i++) {
				result.add(new Tuple(i,set3_y1,type));
			}
			for(int i=set3_x2;i<=set3_x2 + 60;i++) {
				result.add(new Tuple(i,set3_y2,type));
			}
			int count = 1;
			int num = 0;
			// The first 41 points of this stroke stand at x1 + 20. The last 20 drift left one
			// column every three points, with offsets 1,1,1,2,2,2 rising to 7.
			for(int m=set3_y3;m<=set3_y3 + 60;m++) {
				if(m <= set3_y3 + 40) {
					result.add(new Tuple(set3_x3,m,type));
				} else {
					result.add(new Tuple(set3_x3 - count,m,type));
					num++;
					if(num%3 == 0) {
						count++;
					}
				}
			}
			for(int n=set3_y4;n<=set3_y4 + 60;n++) {
				result.add(new Tuple(set3_x4,n,type));
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	
}
