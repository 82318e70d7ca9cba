/*
 * Runs a composite search for the query flow. It registers fifteen basic mapper class names and
 * the SearchReducer, all with the value 1 and the same parameter map, then lets the inherited
 * container run them and returns its result. The mapper list matches the handling flow; only the
 * reducer and the element type differ.
 */
package ai.mr.mapper.hybrid;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.mr.IMapper;
import ai.mr.container.SearchContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索业务模块
 *@ClassName: ErrorQueryMapper
 *
 */
public class ErrorQueryMapper extends SearchContainer  implements IMapper{
	/**
	 * Parameter map from setParameters, shared by all registered mappers and the reducer; it is
	 * null until set.
	 */
	protected Map data;
	/**
	 * Holds the value last given to setPriority, or 0 if none was given.
	 */
	protected int priority;

	public Map getParameters() {
		return data;
	}
	@Override
	public int getPriority() {
		return priority;
	}
	// 注册自定义Mapper
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List myMapping() {
		// The typed list is overwritten by the raw result of running(), which is why unchecked
		// warnings are suppressed.
		List<ErrorDetailBean> result = new ArrayList<>();

		//模糊匹配错误码，组件id
		registMapper("ai.mr.mapper.basic.Full_Error_Id_Mapper", 1, data);
		//模糊匹配错误码，组件id
		registMapper("ai.mr.mapper.basic.Desc_Only_Mapper", 1, data);
		//模糊匹配错误码，组件id
		registMapper("ai.mr.mapper.basic.Full_Lead_Numbers_Mapper", 1, data);
		//模糊匹配错误码，组件id
		registMapper("ai.mr.mapper.basic.Multi_Full_Error_Ids_Mapper", 1, data);
		//匹配错误名称组件名称/bitid
		registMapper("ai.mr.mapper.basic.Title_Only_Mapper", 1, data);
		//匹配错误码数字和名称或条件，组件名称/bitid
		registMapper("ai.mr.mapper.basic.Num_Or_Title_Mapper", 1, data);
		//匹配错误码数字和名称与条件，组件id
		registMapper("ai.mr.mapper.basic.Num_And_Title_Mapper", 1, data);
		//匹配错误码数字和描述或条件，组件id
		registMapper("ai.mr.mapper.basic.Num_Or_Des_Mapper", 1, data);
		//匹配错误码数字和描述与条件，组件id
		registMapper("ai.mr.mapper.basic.Num_And_Des_Mapper", 1, data);
		//匹配错误码（包含2000）模糊匹配
		registMapper("ai.mr.mapper.basic.Error_Numbers_Only_Mapper", 1, data);
		//匹配错误码编码前缀+错误码名称或条件，组件id
		registMapper("ai.mr.mapper.basic.Full_Id_Or_Title_Mapper", 1, data);
		//匹配错误码编码前缀+错误码描述或条件，组件id
		registMapper("ai.mr.mapper.basic.Full_Id_Or_Des_Mapper", 1, data);
		//匹配组件id+错误码编码前缀
		registMapper("ai.mr.mapper.basic.Comp_And_Id_Mapper", 1, data);
		//匹配组件id+错误码名称
		registMapper("ai.mr.mapper.basic.Comp_And_Title_Mapper", 1, data);
		//匹配组件id+错误码描述
		registMapper("ai.mr.mapper.basic.Comp_And_Des_Mapper", 1, data);
		//自定义Reducer
		registReducer("ai.mr.reducer.basic.SearchReducer", 1, data);
		// 执行并返回查询结果
		result = Init().running();

		return result;
	}
	

	

	@Override
	public void setParameters(Map params) {
		// The caller's map is stored as is, so later changes to it are seen by the next myMapping
		// call.
		this.data = params;
		
	}




	@Override
	public void setPriority(int p) {
		this.priority = p;
		
	}

}
