/*
 * Handles keys that begin with a number, optionally negative. Signed digit runs are extracted from
 * the key with the same pattern and queried by number for each component id. Query errors are
 * printed and skipped. Any other key gives an empty list. Priority 700.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * error_numbers_only(15)
 * <p>
 * (15) (-9138)
 * <p>
 * 只有故障代码, 类似关联上故障代码和描述, 其实也是故障代码+故障描述的分解
 */
public class Error_Numbers_Only_Mapper extends BaseMapper implements IMapper {
    @SuppressWarnings("unchecked")
	@Override
	public List myMapping() {
		Map<String, Object> parameters = this.getParameters();
		String bitid = (String) parameters.get("bitid");
		String[] componentid = (String[]) parameters.get("componentid");
		String key = (String) parameters.get("key");

		List<ErrorDetailBean> resultList = new ArrayList<ErrorDetailBean>();
        String regex = "-?\\d+";
        String regexCondition = "-?\\d+.*";

        Pattern pt = Pattern.compile(regex);
        Matcher mch = pt.matcher(key);
        boolean flag = true;

        if(mch.find()){flag = false;}

		// The whole key must match regexCondition. Example: "15 -9138 disk" passes, while "disk
		// 15" fails because the key must begin with an optional minus sign and digits.
		if (key.matches(regexCondition) && flag != true) {
			for (int i = 0; i < componentid.length; i++) {

                // The number list is extracted inside the loop for every component id. When it
                // comes back empty, no query is made for that id.
                List<String> keyList = MrRegexUtil.getAllMatch(key,regex);
                if(keyList.size()!= 0){

                    try {
                        resultList.addAll(MrDbUtil.dbGetByNumOnly(bitid, componentid[i], keyList));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

			}
			return resultList;
		}

		return resultList;
	}

    @Override
    public int getPriority() {
        return 700;
    }
}
