/*
 * Looks up error details by full id for keys that open with a component name followed by a number.
 * Each matching component id is queried with a one-element list holding the first digit run of the
 * key. Query errors are printed and skipped, and the key itself is never changed. Priority 800.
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
 * <p>
 * 全称类型的节点 , 并且有故障编号 (只需提供故障代码)
 * <p>
 * 请按本示例编写关联规则
 */
public class Full_Error_Id_Mapper extends BaseMapper implements IMapper {
    @SuppressWarnings("unchecked")
	@Override
	public List myMapping() {
		Map<String, Object> parameters = this.getParameters();
		String bitid = (String) parameters.get("bitid");
		String[] componentid = (String[]) parameters.get("componentid");
		String key = (String) parameters.get("key");

		List<ErrorDetailBean> resultList = new ArrayList<ErrorDetailBean>();
		for (int i = 0; i < componentid.length; i++) {
			String compoName = MrDbUtil.compIdToName(componentid[i]);
			// Example: with name "ABC", "ABC 12 fails" matches but "disk ABC 12" does not. Only
			// non-word characters may come before the name.
			if (key.matches("^\\W*" + compoName + "\\W*\\d+.*")) {
				// The digit pattern is applied to the whole key rather than to the text after the
				// name.
				String tempS = MrRegexUtil.getFirstMatch(key, "\\d+");
				List<String> keyList = new ArrayList<String>();
				keyList.add(tempS);
                try {
					resultList.addAll(MrDbUtil.dbGetByFullId(bitid, componentid[i], keyList));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return resultList;
	}

    @Override
    public int getPriority() {
        return 800;
    }
}
