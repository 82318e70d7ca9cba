package ai.mr.mapper.basic;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.mr.utils.MrDbUtil;
import ai.utils.mr.MrRegexUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 全称类型的节点 , 并且有多组合的故障编号    (可提供组件+多故障编号)
 * <p>
 * 请按本示例编写关联规则
 */
public class Multi_Full_Error_Ids_Mapper extends BaseMapper implements IMapper {
    /**
     * Components are read from the key itself, so the componentid parameter is not used here.
     */
    @SuppressWarnings("unchecked")
	@Override
	public List myMapping() {
		Map<String, Object> parameters = this.getParameters();
		String bitid = (String) parameters.get("bitid");
		String key = (String) parameters.get("key");

		List<ErrorDetailBean> resultList = new ArrayList<ErrorDetailBean>();

		// The key must be one or more groups of a name followed by numbers, e.g. "ABC 12 13 DEF
		// 4". Possessive quantifiers take each run whole, so a key that does not match fails at once.
		if(key.matches("^(\\W*+[a-zA-Z_]++(\\W*+\\d++)++\\W*+)++")){

                Map<String,List<String>> keyMap = MrRegexUtil.parseCompNum(key);

                Set st = keyMap.keySet();
                Iterator it = st.iterator();

                while(it.hasNext()){
                    String compName = (String)it.next();
                    // Each parsed component name is turned into its id before querying that
                    // component's numbers.
                    String compId = MrDbUtil.nameToCompId(compName);
                    List<String> numList = keyMap.get(compName);

                    // A failed query is printed and the other components are still queried.
                    try {
                        resultList.addAll(MrDbUtil.dbGetByFullId(bitid, compId, numList));
                    } catch (Exception e) {
                        e.printStackTrace();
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
