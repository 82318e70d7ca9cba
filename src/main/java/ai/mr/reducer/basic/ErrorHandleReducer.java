/*
 * Folds incoming error detail lists into list2, whose wrapped entries each carry a priority, and
 * getResult returns list2 itself. The result field mirrors list2 as plain beans. The index that
 * ErrorDetailSon.errorIndexOf finds in result is used to pick the matching entry in list2, so the
 * two lists must keep the same order between calls.
 */
package ai.mr.reducer.basic;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.bizs.errorquery.entity.ErrorDetailSon;
import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrorHandleReducer extends BaseReducer implements IReducer{
	List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
	
	/**
	 * 逻辑说明：
	 * 在现有的重复的归并方法下，把相同条目的优先级都加1，同时保留单独的条目
	 */
	public synchronized void myReducing(String id, List list,int priority) {
		ErrorDetailBean error_details = null;
		int n = 0;
		if(list != null && list.size()>0) {
			// The first element's class picks the branch: ErrorDetailBean lists are counted, and
			// any other list is appended to list2 as it stands.
			if(list.get(0).getClass().equals(ErrorDetailBean.class)) {
				for(int i = 0; i<list.size();i++) {
					error_details = (ErrorDetailBean) list.get(i);
					n = ErrorDetailSon.errorIndexOf(result,error_details);
					if(n>=0) {
						ErrorDetailSon dess = list2.get(n);
						dess.setPriority(dess.getPriority()+1);//相同情况优先级加1
					}else  {
						list2.add(new ErrorDetailSon(error_details,1));//首次出现的条目优先级为1
						result.add(error_details);//将处理的结果匹配唯一的error_details，如果后面有需要则用来区分各个独立的error_details	
					}
					
				}
				// Rebuilding result from the sorted list2 keeps the two lists index-aligned for
				// the next call.
				Collections.sort(list2);//降序
				result = ErrorDetailSon.TOErrorDetailList(list2);
			}else {
				list2.addAll(list);//表中的数据本来就是独立的，无需处理，各自独立即可
				result = ErrorDetailSon.TOErrorDetailList(list2);
			}
		}

	}

	@Override
	public void myReducing(List<?> list) {
	}

	@Override
	public List getResult() {
		return list2;
	}

	List<ErrorDetailSon> list2 = new ArrayList<ErrorDetailSon>();
}
