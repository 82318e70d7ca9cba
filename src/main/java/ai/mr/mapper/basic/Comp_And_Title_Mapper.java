/*
 * Looks up error details by title for keys that open with a component name. For each component id
 * whose name starts the key, it strips that name, queries by the first remaining word run (colons
 * allowed), then applies titleRed. Query errors are printed and skipped. Priority 100.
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

/** 组件 和 故障标题
 * 请按本示例编写关联规则
 */
public class Comp_And_Title_Mapper extends BaseMapper implements IMapper {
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
			if(key.matches("^\\W*"+compoName+"(\\W*\\d+)?.*")){
				key = key.replaceFirst(compoName,"");
				// Colons may sit between words, so removing "ABC" from "ABC 12: disk fail" leaves
				// " 12: disk fail", and "12: disk fail" becomes the title text.
				String tempKey = MrRegexUtil.getFirstMatch(key, "(\\w+[ :]*)+\\w+");
				try {
					resultList.addAll(MrDbUtil.dbGetByTitle(bitid,componentid[i],tempKey));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// titleRed runs on the whole accumulated list after each matching component. The
				// key was shortened above, so later ids see the reduced text.
				MrDbUtil.titleRed(resultList,tempKey);
			}
		}
		return resultList;
	}

	@Override
	public int getPriority() {
		return 100;
	}
}
