/*
 * Searches by title and by number at once, for keys that begin with a digit. Removing every digit
 * run leaves the title, which is formatted and queried per component together with the number
 * list, and titleRed is applied to the pooled results.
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
 * <B>功能描述：错误码包含错误数字和错误标题</p>
 * <B>使用说明：适用于包含错误码数字和错误标题</p>
 * <p>范例1：错误码编码前缀+错误码数字+错误标题,如：ERC0001 1000/1000</p>
 * <p>范例2：错误码数字+错误标题,如：1000/1000</p>
 * <p>范例3：错误码数字-错误标题,如：1000-1000</p>
 */
public class Num_Or_Title_Mapper extends BaseMapper implements IMapper  {

	@Override
	public List myMapping() {
		Map parameters=getParameters();
		String bitid=(String)parameters.get("bitid");
		String[] componentid=(String[])parameters.get("componentid");
		String key=(String)parameters.get("key");
		String regex="\\d+";
		List<ErrorDetailBean> resultList = new ArrayList<>();
		
		String regexCondition="\\d+.*";
        Pattern pt = Pattern.compile(regex);
        Matcher mch = pt.matcher(key);
		boolean flag=true;
		//判断输入条件中是否包含数字
		if (mch.find()) {
			flag=false;
		}
		// Since a match of \d+.* already contains a digit, this holds exactly when the key starts
		// with a digit; "E12 fan" gives an empty list.
		if (key.matches(regexCondition)&&!flag) {
			for (int i = 0; i < componentid.length; i++) {
				List<String> errorNums = MrRegexUtil.getAllMatch(key, regex);
				String errorTitle=key;
				for (String errorNum : errorNums) {
					// For "2001 Fan Stop", removing "2001" leaves " Fan Stop", which is trimmed to
					// "Fan Stop" before formatting.
					errorTitle=errorTitle.replace(errorNum, "");
				}
				errorTitle=errorTitle.trim();
				// A key of only digits and spaces leaves an empty title, so that component gets no
				// query.
				if (!"".equals(errorTitle)) {
					//try catch处理异常
					try {
						errorTitle=MrRegexUtil.formatErrorTitle(errorTitle);
						resultList.addAll(MrDbUtil.dbGetByTitle(bitid, componentid[i], errorTitle.trim()));
						resultList.addAll(MrDbUtil.dbGetByNumOnly(bitid, componentid[i], errorNums));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This runs after the try, even when a query failed, on all results gathered
					// so far.
					MrDbUtil.titleRed(resultList, errorTitle);

				}

			}

			return resultList;

		}

		return resultList;

	}

	@Override
	public int getPriority() {
		return 300;
	}
}
