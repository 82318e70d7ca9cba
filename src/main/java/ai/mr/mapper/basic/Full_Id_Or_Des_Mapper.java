/*
 * Splits a key that contains codes (letters, optional punctuation, digits) into those codes and
 * the remaining text. For each component id, it queries by description with the formatted
 * remainder and by full id with the codes, then applies titleRed. A key with no code, or with
 * nothing left once codes are removed, gives an empty list. Priority 300.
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
 * 全称类型的节点 , 并且有故障编号 或 故障描述的混合
 * <p>
 * 请按本示例编写关联规则
 */
public class Full_Id_Or_Des_Mapper extends BaseMapper implements IMapper {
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
                List<String> errorNums = MrRegexUtil.getAllMatch(key,regex);
                String errorDes = key;
                for(String errorNum: errorNums){
                    // Example: removing the code "ABC-12" from "ABC-12 disk fail" leaves " disk
                    // fail", which is trimmed to "disk fail". replace drops every occurrence of
                    // each code.
                    errorDes = errorDes.replace(errorNum,"");
                }
                //去除无效的标识获取真实的错误标题
                errorDes = errorDes.trim();
                // A key made only of codes skips every component, so nothing is queried by id
                // either.
                if("".equals(errorDes)){continue;}
                try {
                    // If any call in this block throws, the later queries for this component are
                    // skipped, but rows already added stay in the list.
                    errorDes = MrRegexUtil.formatErrorTitle(errorDes);
                    resultList.addAll(MrDbUtil.dbGetByDesc(bitid, componentid[i], errorDes.trim()));
                    resultList.addAll(MrDbUtil.dbGetByFullId(bitid, componentid[i], errorNums));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after each component with the formatted remainder, or with the unformatted
                // one if formatting threw.
                MrDbUtil.titleRed(resultList,errorDes);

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
