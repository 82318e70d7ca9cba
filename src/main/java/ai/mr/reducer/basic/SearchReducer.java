/*
 * Merges error detail lists by summing the priorities of repeated entries; two entries repeat when
 * their error ids are equal. Each call adds the given priority to an entry already held, or wraps
 * a new one. It then sorts list2 by descending priority and rebuilds result as the plain beans in
 * that order, which getResult returns. Because result and list2 share positions, the index
 * errorIndexOf finds in result also locates the entry in list2.
 */
package ai.mr.reducer.basic;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>重复项优先级叠加</p>
 */
public class SearchReducer extends BaseReducer implements IReducer{

	List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
	
	/**
	 * <p>相同重复项优先级叠加</p>
	 */
	public synchronized void myReducing(String id, List list, int priority) {
		ErrorDetailBean error_details = null;
		int n = 0;
		// A null list adds nothing, but the method still re-sorts and rebuilds result.
		if(list != null ) {
			for(int i = 0; i<list.size();i++) {
				error_details = (ErrorDetailBean) list.get(i);
				n = ErrorDetailSon.errorIndexOf(result,error_details);
				if(n>=0) {
					ErrorDetailSon dess = list2.get(n);
					dess.setPriority(dess.getPriority()+priority);
				}else  {
					list2.add(new ErrorDetailSon(error_details,priority));
					result.add(error_details);//将处理的结果匹配唯一的error_details
				}
			}			
		}
		Collections.sort(list2);//降序
		result = ErrorDetailSon.TOErrorDetailList(list2);
	}

	/**
	 * <p>将错误详细信息转为ErrorDetailSon对象，添加其优先级</p>
	 */
	static class ErrorDetailSon extends ErrorDetailBean implements Comparable{
		ErrorDetailBean error;
		int priority;
		public ErrorDetailSon(ErrorDetailBean error,int priority){
			this.error = error;
			this.priority = priority;
		}
		
		/**
		 * <p>将ErrorDetailSon对象集合转为错误详细对象集合</p>
		 * @param list
		 * @return List<ErrorDetailBean> 
		 */
		public static List<ErrorDetailBean> TOErrorDetailList(List<ErrorDetailSon> list){
			List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
			for(int i = 0; i<list.size();i++) 
				result.add(list.get(i).getError());
			return result;
		}
		
		/**
		 * <p>实现降序排列(优先级大到小)</p>
		* {@inheritDoc}
		*/
		public int compareTo(Object arg0) {
			ErrorDetailSon otherError = (ErrorDetailSon) arg0;
			// Subtracting this priority from the other's gives descending order: priorities 3 and
			// 5 compare as 5-3=2 for the first, so the priority-5 entry sorts ahead.
			return otherError.priority-priority;     
		}
		
		/**
		 * <p>判断ErrorDetailBean是否存在对象集合中,存在的话返回序号,不存在的话返回-1</p>
		 * @param list
		 * @param error
		 * @return int 
		 */
		public static int errorIndexOf(List<ErrorDetailBean> list,ErrorDetailBean error) {
			int result = -1;
			ErrorDetailBean ed = null;
			// Linear scan by error id; only the first match counts, and -1 means the id is new.
			for(int i = 0; i<list.size();i++)  {
				ed = list.get(i);
				// Returns the first entry of the same id.
				if(ed.getErrorId().equals(error.getErrorId())) return i;
			}
			return result;
		}
		
		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public ErrorDetailBean getError() {
			return error;
		}
	}

	public void myReducing(List<?> list) {
	}

	public List getResult() {
		return result;
	}

	List<ErrorDetailSon> list2 = new ArrayList<ErrorDetailSon>();

}
