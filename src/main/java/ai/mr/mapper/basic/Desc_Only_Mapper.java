/*
 * Treats the whole key as a plain description when it holds no code made of letters followed by
 * digits. Each component id is then queried by description with the unchanged key, and descRed
 * runs on the growing list after each query. A key that contains a code yields an empty list.
 * Priority 500.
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
 * <p>
 * 只包含故障描述(无任何代码)
 * <p>
 * 请按本示例编写关联规则
 */
public class Desc_Only_Mapper extends BaseMapper implements IMapper {
	@SuppressWarnings("unchecked")
	@Override
	public List myMapping() {
		Map<String, Object> parameters = this.getParameters();
		String bitid = (String) parameters.get("bitid");
		String[] componentid = (String[]) parameters.get("componentid");
		String key = (String) parameters.get("key");

		List<ErrorDetailBean> resultList = new ArrayList<ErrorDetailBean>();

		// A code is letters, up to two punctuation marks, optional letters, up to two more
		// punctuation marks, then digits. "ABC-12" and "AB.CD12" count as codes; a bare "12" does
		// not.
		String regex ="[a-zA-Z]+\\p{Punct}{0,2}[a-zA-Z]*\\p{Punct}{0,2}\\d+";

		Pattern pt = Pattern.compile(regex);
		Matcher mch = pt.matcher(key);
		boolean flag = true;

		// find() searches anywhere in the key, so "disk fail ABC12" also counts as coded and is
		// skipped.
		if(mch.find()){flag = false;}
		if(flag == true){
			for (int i = 0; i < componentid.length; i++) {
                try {
					resultList.addAll(MrDbUtil.dbGetByDesc(bitid, componentid[i], key));
				} catch (Exception e) {
					e.printStackTrace();
				}
                MrDbUtil.descRed(resultList,key);
            }
			return resultList;
		}

		return resultList;
	}

	@Override
	public int getPriority() {
		return 500;
	}
}
