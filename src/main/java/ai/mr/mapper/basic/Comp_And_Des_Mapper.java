/*
 * Looks up error details by description for keys that open with a component name. For each
 * component id whose name starts the key, it strips that name, queries by the first remaining word
 * run, then applies descRed. Query errors are printed and skipped. Priority 100.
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

/** 组件 和 故障描述  （只需要 组件 + 故障描述）
 *  请按本示例编写关联规则
 */
public class Comp_And_Des_Mapper extends BaseMapper implements IMapper {
	@SuppressWarnings("unchecked")
	@Override
	public List myMapping() {
		Map<String,Object> parameters = this.getParameters();
		String bitid = (String) parameters.get("bitid");
		String[] componentid = (String[])parameters.get("componentid");
		String key = (String)parameters.get("key");
		
		List<ErrorDetailBean> resultList = new ArrayList<ErrorDetailBean>();
		for (int i = 0; i < componentid.length; i++) {
			String compoName = MrDbUtil.compIdToName(componentid[i]);
			// Example: with name "ABC", the key "ABC-12 disk fail" matches. After the name is
			// removed, " -12 disk fail" remains, and its word run "12 disk fail" becomes the
			// description.
			if(key.matches("^\\W*"+compoName+"(\\W*\\d+)?.*")){
				// key is overwritten here, so later component ids are tested against the already
				// shortened text.
				key = key.replaceFirst(compoName,"");
				String tempKey = MrRegexUtil.getFirstMatch(key, "(\\w+[ ]*)+\\w+");
				try {
					resultList.addAll(MrDbUtil.dbGetByDesc(bitid,componentid[i],tempKey));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// descRed runs on the whole accumulated list after each matching component, not
				// only on the rows just added.
				MrDbUtil.descRed(resultList,tempKey);
			}
		}
		return resultList;
	}

	@Override
	public int getPriority() {
		return 100;
	}
}
