/*
 * Looks up the whole key as an error title in every component, but only when the key holds nothing
 * shaped like an error code. Results from all components share one list.
 */
package ai.mr.mapper.basic;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.mr.utils.MrDbUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  <B>功能描述：匹配错误码标题</p>
 * <B>使用说明：需要输入组件名称+bit名称</p>
 * <p>范例：SYSR/PRCR/ERRR</p>
 */
public class Title_Only_Mapper extends BaseMapper implements IMapper  {

	@Override
	public List myMapping() {
		Map parameters=getParameters();
		String bitid=(String)parameters.get("bitid");
		String[] componentid=(String[])parameters.get("componentid");
		String key=(String)parameters.get("key");
		
		List<ErrorDetailBean> resultList = new ArrayList<>();
		// The pattern is letters, up to two punctuation marks, optional letters, up to two more,
		// then digits. "ERC0001" matches and blocks the search, while "SYSR/PRCR/ERRR" has no
		// digits and is searched.
		String regex="[a-zA-Z]+\\p{Punct}{0,2}[a-zA-Z]*\\p{Punct}{0,2}\\d+";

        Pattern pt = Pattern.compile(regex);
        Matcher mch = pt.matcher(key);
		
		boolean flag=true;
		
		// 输入中含有字母后接数字的错误码编码时不按标题匹配
		if (mch.find()) {
			flag=false;
		}
		if (flag) {
			for (int i = 0; i < componentid.length; i++) {
				try {
					resultList.addAll(MrDbUtil.dbGetByTitle(bitid, componentid[i], key));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// This runs once per component, each time on everything collected so far, even
				// after a failed query.
				MrDbUtil.titleRed(resultList, key);

			}

			return resultList;

		}

		return resultList;

	}

	@Override
	public int getPriority() {
		return 600;
	}
}
