/*
 * Finds error entries by number and title together, for keys that start with digits. The first
 * digit run becomes the number and the first text run after a non-digit becomes the title; each
 * component id is queried with both, and all results go into one list.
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
 * <B>功能描述：错误码包含错误数字和错误标题</p>
 * <B>使用说明：适用于包含错误码数字和错误标题</p>
 * <p>范例1：错误码编码前缀+错误码数字+错误码标题,如：ERC0001 1000/1000</p>
 * <p>范例2：错误码数字+错误码标题,如：1000/1000</p>
 * <p>范例3：错误码数字+错误码标题,如：1000-1000</p>
 */
public class Num_And_Title_Mapper extends BaseMapper implements IMapper  {

	@Override
	public List myMapping() {
		Map parameters=getParameters();
		String bitid=(String)parameters.get("bitid");
		String[] componentid=(String[])parameters.get("componentid");
		String key=(String)parameters.get("key");
		
		List<ErrorDetailBean> resultList = new ArrayList<>();
		for (int i = 0; i < componentid.length; i++) {
			// \w is ASCII-only here. "1000/1000" passes, but a key with Chinese text, or one not
			// starting with a digit, gives an empty list.
			if(key.matches("\\d+[\\w \\p{Punct}]*")) {
				//拆分出错误码数字和错误标题
				String errorNum = MrRegexUtil.getFirstMatch(key, "\\d+");
				// The title must begin with a non-digit, so an all-digit key yields no title and
				// nothing is queried.
				String errorTitle= MrRegexUtil.getFirstMatch(key, "([^0-9]+\\w+[ ]*\\p{Punct}*[ ]*)+\\w+");
				if (errorNum != null && errorTitle != null) {
					//try catch处理异常
					try {
						resultList.addAll(MrDbUtil.dbGetByNumTitle(bitid, componentid[i], errorNum.trim(), errorTitle.trim()));
						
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
