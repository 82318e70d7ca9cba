/*
 * Splits an error query string into keyed lists of search terms, with priority choosing one of two
 * modes. A non-negative priority normalizes punctuation, cuts the text into clauses and splits
 * them at spaces next to Chinese characters. It keeps the pieces that the analyzer rates above
 * priority, all in one list. A negative priority scans the words for digit runs and pairs each run
 * with a component or product id that MrDbUtil finds from the preceding words.
 */
package ai.mr.spliter;

import ai.mr.ISpliter;
import ai.mr.utils.MrDbUtil;
import ai.mr.utils.SearchStrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Description: 错误码查询字符串分割器
 *
 */
public class ErrorStringSpliter extends BaseSpliter implements ISpliter{

	/* 
	 * <pre>
	 * 按照一定分词规则进行分词
	 * 分词各例，如下：
	 * API32
	 * PMAPI32
	 * PMAPI 32
	 * 32
	 * 32,33,34

	 * IM保护328
	 
	 * </pre>
	 * @see ai.mr.ISpliter#mySplitting(java.lang.String, int)
	 * 分词种类：
	 * 1 无.?;逗号的词语
	 * 2 完整的.?;逗号的句子
	 * 3 包含数字和字母的词
	 * 4 纯数字词
	 * 5 WMAPI这些通信库类前缀
	 * 6 WIP这些产品或组件前缀
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, List<?>> mySplitting(String text,int priority) {
		Map<String, List<?>> resultY = new HashMap<String,List<?>>();//返回的条目集合
		String originalStr = text;//原始字符串
		originalStr = SearchStrUtil.punctuationChnToEng(originalStr);//中文标点与英文互转
		originalStr = SearchStrUtil.trimSpace(originalStr);//去除两端空格和连续空格
		if(priority >=0){//一些显而易见地非查询错误码分词信息
			String tempStrStep1 = originalStr.replaceAll("\\. ", ",")//句点加空格视为分隔
									         .replaceAll("\\?", ",")
									         .replaceAll(";", ",")
									         .replaceAll("\r\n", ",")
									         .replaceAll("\n", ",")
			                                 .replaceAll("\r", ",");
			String[] tempStrs = tempStrStep1.split(",");//以逗号分割成子句或子句段
			List tempListX = new ArrayList();
			// The list is stored before it is filled; the map holds the reference, so later adds
			// appear under this key, which is named after the clause count.
			resultY.put("key:"+tempStrs.length, tempListX);
			for(int i=0; i < tempStrs.length; i++){//有效性分析
				if (tempStrs[i]!=null && !tempStrs[i].equals("")){
					List<String> tempStrStep2 = SearchStrUtil.splitBySpaceIfChn(tempStrs[i]);//条件内空格分割
					for(int j=0; j<=tempStrStep2.size()-1 ; j++){//分词有效性判别
						// isMeaningful counts analyzer tokens, so with priority 0 a piece that
						// yields no tokens is dropped.
						if(SearchStrUtil.isMeaningful(tempStrStep2.get(j))>priority){
							tempListX.add(tempStrStep2.get(j));
						}
					}
				}
			}
			return resultY;
		}else{//一些复杂的查询错误码分词信息
			String tempStrStep1 = originalStr.replaceAll("[:\\-_]", " ")//去除:-_
											 .replaceAll("\\s{2,}", " ");//替换连续空格为单个
			String[] tempStrsStep2 = tempStrStep1.split(" ");//以空格分割
			List tempListX = null;//词汇list移至外部，方便记忆与复用
			int itemFounded = 0;//发现的词汇项
			int posLastMark = -1;//最后有效数字记号位置
			int posCurrMark = 0;
			for(int i=0; i<tempStrsStep2.length; i++){//分词有效性判别
				if(tempStrsStep2[i].matches("[0-9]+")){//有效数字判别
					posCurrMark = i;
					// A gap of more than one means words lie between this number and the last one.
					// For words PMAPI, 32, 33, the gap at 32 is 1-(-1)=2, so PMAPI is looked up;
					// 33 then has a gap of 1 and joins the same list.
					if(posCurrMark - posLastMark >1){//以前面有一个及一个以上基准分隔数字项为界线针对性改写
						String tempStr = "";
						String compId = null;
						String prodId = null;
						tempListX = null;//重新开始记忆
						// Words are joined right to left with no space, shortest first, and
						// component ids are tried before product ids at each length; for IM, 保护,
						// 328 the names tried are 保护, then IM保护.
						for(int j=i-1;j>posLastMark;j--){//从数字前一项向前逐步拼接名称
							tempStr = tempStrsStep2[j] + tempStr;
							if((compId=MrDbUtil.nameToCompId(tempStr))!=null){
								itemFounded += 1;
								tempListX = new ArrayList();
								tempListX.add(compId);
								resultY.put("comp:"+itemFounded, tempListX);//phrase comp_id
								tempListX.add(tempStrsStep2[i]);//num
								break;
							}else if((prodId=MrDbUtil.nameToProdId(tempStr))!=null){
								itemFounded += 1;
								tempListX = new ArrayList();
								tempListX.add(prodId);
								resultY.put("prod:"+itemFounded, tempListX);//phrase prod_id
								tempListX.add(tempStrsStep2[i]);//num
								break;
							}
						}
						posLastMark = posCurrMark;
					}else{//当是首个及连续的才记录词汇项
						if(posLastMark==-1){
							itemFounded += 1;
							if( tempListX == null){//若未处在连续数字项，则重新开始记忆
								tempListX = new ArrayList();
							}
							resultY.put("num:"+itemFounded, tempListX);//number_key
						}
						// After a failed name lookup tempListX is null, so the numbers that follow
						// are dropped until the next group.
						if(tempListX!=null){
							tempListX.add(tempStrsStep2[i]);//num
						}
						posLastMark = posCurrMark;
					}
				}//only num can be regarded item mark
			}
			return resultY;
		}
	}
}
