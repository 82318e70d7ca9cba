/*
 * Looks up error details by full id using only the codes in the key. When at least one code is
 * present (letters, up to two punctuation marks around optional letters, then digits), all codes
 * are collected and queried for every component id. Surrounding text is ignored. Other keys return
 * an empty list. Priority 400.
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
 * 全称类型的节点 , 并且有故障编号 (只需提供故障代码)
 * <p>
 * 请按本示例编写关联规则
 */
public class Full_Lead_Numbers_Mapper extends BaseMapper implements IMapper {
    @SuppressWarnings("unchecked")
	@Override
	public List myMapping() {
		Map<String, Object> parameters = this.getParameters();
		String bitid = (String) parameters.get("bitid");
		String[] componentid = (String[]) parameters.get("componentid");
		String key = (String) parameters.get("key");

		List<ErrorDetailBean> resultList = new ArrayList<ErrorDetailBean>();
        String regex ="[a-zA-Z]+\\p{Punct}{0,2}[a-zA-Z]*\\p{Punct}{0,2}\\d+";

        Pattern pt = Pattern.compile(regex);
        Matcher mch = pt.matcher(key);
        boolean flag = true;

        if(mch.find()){flag = false;}
        if(flag == false){
            for (int i = 0; i < componentid.length; i++) {

                // Example: "ABC-12 and DE34" yields the codes "ABC-12" and "DE34". The word "and"
                // is not followed by digits, so it is not a code.
                List<String> keyList = MrRegexUtil.getAllMatch(key,regex);
                // An empty code list skips the query for that component. Query errors are printed
                // and the loop continues.
                if(keyList.size()!= 0){
                    try {
                        resultList.addAll(MrDbUtil.dbGetByFullId(bitid, componentid[i], keyList));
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
        return 400;
    }
}
