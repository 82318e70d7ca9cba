/*
 * Handles keys that begin with an error number followed by words, spaces or punctuation, whatever
 * the component. The first digit run and a descriptive text run are taken from the key and queried
 * together for each component id. Query errors are printed and skipped. Priority 200.
 */
package ai.mr.mapper.basic;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.mr.utils.MrDbUtil;
import ai.utils.mr.MrRegexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  故障编号 + 故障描述（分隔符可为空格，‘.’，‘-’等，不区分组件）
 *  1.全称类型的节点，并且有故障编号
 *  2.故障编号 + 故障描述
 */
public class Num_And_Des_Mapper extends BaseMapper implements IMapper {
	@SuppressWarnings("unchecked")
	@Override
	public List myMapping() {
		Map<String,Object> parameters = this.getParameters();
		String bitid = (String) parameters.get("bitid");
		String[] componentid = (String[])parameters.get("componentid");
		String key = (String)parameters.get("key");
		
		List<ErrorDetailBean> resultList = new ArrayList<ErrorDetailBean>();
		for (int i = 0; i < componentid.length; i++) {
			//判断是否为错误编号及详细描述的混合类型
			if(key.matches("\\d+[\\w \\p{Punct}]*")) {
				String errorNum = MrRegexUtil.getFirstMatch(key, "\\d+");
				String errorDes = MrRegexUtil.getFirstMatch(key, "([^0-9]+\\w+[ ]*\\p{Punct}*[ ]*)+\\w+");
				
				// A null from either search skips the component. Both parts are trimmed before the
				// combined query.
				if(errorNum != null && errorDes != null) {
					try {
						resultList.addAll(MrDbUtil.dbGetByNumDes(bitid, componentid[i], errorNum.trim(), errorDes.trim()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return resultList;
	}
	
	@Override
	public int getPriority() {
		return 200;
	}
}
