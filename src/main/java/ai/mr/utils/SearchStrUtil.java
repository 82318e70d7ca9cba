/*
 * String helpers for the error search: they normalize punctuation, decide where spaces separate
 * terms, and produce search term lists through ErrorStringSpliter or Lucene analyzers. They also
 * expand code-plus-number keys into variants with each separator and zero padding for lookup. The
 * Chinese and English splitters return the whole input as one term when tokenizing yields nothing
 * or fails with IOException.
 */
package ai.mr.utils;

import ai.mr.ISpliter;
import ai.mr.spliter.ErrorStringSpliter;
import ai.utils.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class SearchStrUtil extends StringUtils {
	/**
	 * 字符串是否需要空格分割
	 */
	public static boolean isNeedSplitBySpace(String searchwhat){
		searchwhat = searchwhat.trim();
		boolean flag=false;
		char[] ch=searchwhat.toCharArray();
		for(int i=0;i<ch.length;i++)
		{
			// A space counts only when it has a neighbour on both sides and at least one of them
			// is Chinese; any such space makes the result true.
			if(ch[i]==' ' && i-1>=0 && i+1<ch.length && (isChinese(ch[i-1]) || isChinese(ch[i+1]))){
				flag=true;
				}
		}
		return flag;
	}
	
	/**
	 * <p>中文标点符号转英文标点</p>
	 * @param oldStr
	 * @return String 
	 */
	public static String punctuationChnToEng(String oldStr){
		String result = null;
		// Null or empty input returns null rather than a string.
		if(oldStr!=null && !oldStr.equals("")){
			result = oldStr
					 .replaceAll("：", ":")
					 .replaceAll("，", ",")
					 .replaceAll("。", ".")
					 .replaceAll("、", ",")
					 .replaceAll("；", ";")
					 .replaceAll("？", "?")
					 .replaceAll("‘", "'")
					 .replaceAll("’", "'")
					 .replaceAll("“", "\"")
					 .replaceAll("”", "\"")
					 .replaceAll("（", "(")
					 .replaceAll("）", ")")
					 .replaceAll("—", "-");
		}
		return result;
	}
	
	/**
	 * <p>如果前后包含中文就以空格分割，前后均非中文的片段合并</p>
	 * @param oldStr
	 * @return List<String> 
	 */
	public static List<String> splitBySpaceIfChn(String oldStr){
		List<String> result = new ArrayList<String>();
		
		// Runs of whitespace collapse to one space before splitting, so each piece is a single
		// word.
		String[] str = oldStr.trim().replaceAll("\\s{2,}", " ").split(" ");
		char ch,ch1;
		int count=str.length;
		int i=0;
		while(i<=count-2)
		{
		    int hoop=0;
		    if(str[i].length()!=0)
		    {
		    	ch=str[i].charAt(str[i].length()-1);
			    while(str[hoop+i+1].length()==0)
			    	hoop++;
			    ch1=str[hoop+i+1].charAt(0);
			    // Two neighbours merge when neither of the touching characters is Chinese, and i
			    // steps back so the merged piece is tested against the next one. For PM, API, 保护,
			    // 32 this gives PM API, 保护, 32.
			    if(!isChinese(ch)&&!isChinese(ch1))
			    {
			    	str[i] = str[i]+" "+str[i+hoop+1];
			    	for(int j=i+hoop+1;j<=count-2;j++)
			    	{
			    		str[j]=str[j+1];
			    	}
			    	i=i-1;
			    	// count tracks the live length after each merge shifts later pieces left; only
			    	// the first count slots are returned.
			    	count--;
			    }
		    }
			i++;
		}
		for(int j=0;j<=count-1;j++)  result.add(str[j]);
		
		return result;
	}
	
	
	/**
	 * 将搜索错误码分割为多个String，返回分割结果中的第一组条目
	 * @param searchwhat
	 * @param priority
	 * @return
	 */
	public static List<String> splitSearchwhat(String searchwhat,int priority){
		List<String> searchwhatlist = new ArrayList<String>();
		ISpliter spliter = new ErrorStringSpliter();
		Map<String,List<?>> errorKeys = spliter.mySplitting(searchwhat,priority);
		Iterator<String> iter = errorKeys.keySet().iterator();
		// Only the first key in HashMap iteration order is taken. A non-negative priority makes
		// the splitter produce one key, but a negative priority can produce several, in no set
		// order.
		if(iter.hasNext()){
			String prefix = iter.next();
			searchwhatlist = (List<String>) errorKeys.get(prefix);
		}
		return searchwhatlist;
	}
	/**
	 * 将搜索错误码分割：纯英文按单词组合分割，否则按中文分词
	 * @param searchwhat
	 * @param priority
	 * @return
	 */
	public static List<String> splitAndConcateSearchwhat(String searchwhat,int priority){
		List<String> result = new ArrayList<String>();
		// isPureEnglish picks the English word-window split; any other text goes to the IK
		// analyzer.
		if(isPureEnglish(searchwhat)){
			result = splitAndConcateEnglish(searchwhat,priority);
		}else {
			result = splitAndConcateChinese(searchwhat);
		}
		return result;
	}
	
	/**
	 * 中文搜索字符串分割，使用IK分词器
	 * @param searchwhat
	 * @return
	 */
	public static List<String> splitAndConcateChinese(String searchwhat){
		List<String> splitAndConcate  =new ArrayList<String>();
		IKAnalyzer ikAnalyzer = new IKAnalyzer();
		
		ArrayList ikAnalyzerlist=new ArrayList();
		try {
			ikAnalyzerlist = showToken(ikAnalyzer,searchwhat);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(ikAnalyzerlist.size()!=0){
		    splitAndConcate=ikAnalyzerlist;
		}else {
			splitAndConcate.add(searchwhat);
		}
		return splitAndConcate;
	}
	
	
	/**
	 * 英文搜索字符串分割，按priority个连续单词组合
	 * @param searchwhat
	 * @param priority
	 * @return
	 */
	public static List<String> splitAndConcateEnglish(String searchwhat,int priority){
		List<String> splitAndConcate  =new ArrayList<String>();

		Analyzer standardAnalyzer = new StandardAnalyzer(Version.LUCENE_35);
		
		ArrayList standardAnalyzerlist=new ArrayList();
		try {
			// priority doubles as the window size; below 1 no split runs and the whole string is
			// returned.
			if(priority>=1){
				standardAnalyzerlist = showToken2(standardAnalyzer,searchwhat,priority);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    if(standardAnalyzerlist.size()!=0){
		    splitAndConcate=standardAnalyzerlist;
	    }else {
	    	splitAndConcate.add(searchwhat);
		}
		return splitAndConcate;
	}
	
	/**
	 * Returns the number of StandardAnalyzer tokens, or 0 when there are none or on IOException;
	 * ErrorStringSpliter compares this count with its priority.
	 */
	public static int isMeaningful(String searchwhat){
		int result = 0;
		Analyzer standardAnalyzer = new StandardAnalyzer(Version.LUCENE_35);
		ArrayList standardAnalyzerlist=new ArrayList();
		try {
			standardAnalyzerlist = showToken(standardAnalyzer,searchwhat);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    if(standardAnalyzerlist.size()>0){
		    result = standardAnalyzerlist.size();
	    }
	    return result;
	}
	
	/**
	 * 获取实现分割功能的标点集合
	 * @return
	 */
	public static String[] getSplitStr(){
		return new String[]{",","，",".","。","；",";"};
	}
	/**
	 * 判断去除两端空格后的字符串内是否存在空格,如果有则返回true
	 * @param str
	 * @return
	 */
	public static boolean isContainSpace(String str){
		// Trimming first means only inner spaces count; a string with spaces only at its ends
		// gives false.
		if(str.trim().lastIndexOf(" ")!=-1)
		    return true;				
		return false;
	}
	
	/*
	 *分词方式1：使用给定分析器进行分词
	 */
	public static ArrayList showToken(Analyzer analyzer,String text)throws IOException{
		 ArrayList textlist =new ArrayList();
	       Reader reader = new StringReader(text);
		   TokenStream stream = analyzer.tokenStream("", reader);
		   TermAttribute termAtt = stream.addAttribute(TermAttribute.class);  
		   OffsetAttribute offAtt = stream.addAttribute(OffsetAttribute.class);  
		    
		   // Collects each token's term text in stream order.
		   while (stream.incrementToken()) {  
			textlist.add(termAtt.term());
		   }
		return textlist;
		 }
	    
	
	/*
	 *分词方式2：将英文按连续单词组合进行分词
	 */
	public static ArrayList showToken2(Analyzer analyzer,String text,int granularity)throws IOException{
		 ArrayList textlist =new ArrayList();
 
		  String[] tempStrs = text.split(" ");
		  // Builds every window of granularity consecutive words: for a b c d with granularity 2
		  // it gives a b, b c, c d. Input with no more words than granularity is returned whole.
		  if(tempStrs.length>granularity){
			  for(int i=0;i<=tempStrs.length-granularity;i++){
				  String tempStr = tempStrs[i];
				  for(int j=1;j<granularity;j++){
					  tempStr = tempStr + " "+ tempStrs[i+j];
				  }
				  textlist.add(tempStr);
			  }
		  }else{
			  textlist.add(text);
		  }
		return textlist;
		 }
	    
	/*
	*<pre>
	*把前缀加分隔符的错误码中的数字自动补0扩展
	*@param tmpKeyList 前缀基准组
	*@return 扩展且归一数字组
	*  例如：一些关键错误码模式如下：
	*     BCM-1(或成BCM:1)
	*</pre>
	*/
	public static List<String> getCompSepNumKeyList(List<String> tmpKeyList){
		List<String> keyList = new ArrayList<String>();
		for(int m=0;m<tmpKeyList.size();m++){
 			String[] tmpKeys = tmpKeyList.get(m).split("[,\\s]+");
			//分割开来
			String seperator = "-";
			// A colon anywhere in the first token makes it the separator, otherwise a hyphen; the
			// first token must contain the chosen separator or substring fails.
			if(tmpKeys[0].contains(":")) seperator = ":";
			String prefix = tmpKeys[0].substring(0,tmpKeys[0].indexOf(seperator)).toUpperCase();
			//必须先加入基准！
			keyList.add(tmpKeys[0].toUpperCase());//确保基准组数最优先查询
			for(int n=1;n<tmpKeys.length;n++){//依次加入补0扩展形式，如AC-1,AC-01,AC-001
				keyList.add(prefix+seperator+ tmpKeys[n]);
				keyList.add(prefix+seperator+"0"+ tmpKeys[n]);
				keyList.add(prefix+seperator+"00"+ tmpKeys[n]);
			}
		}
		return keyList;
	}
	
	/*
	*<pre>
	*把前缀与数字以空白分隔的错误码扩展为带:和-分隔符并自动补0的形式
	*@param tmpKeyList 前缀基准组
	*@return 扩展且归一数字组
	*</pre>
	*/
	public static List<String> getCompBlankNumKeyList(List<String> tmpKeyList){
		List<String> keyList = new ArrayList<String>();
		for(int m=0;m<tmpKeyList.size();m++){
 			String[] tmpKeys = tmpKeyList.get(m).split("[,\\s]+");
			//分割开来
			for(int n=1;n<tmpKeys.length;n++){//依次加入补0扩展形式，如AC:1,AC-1,AC:01,AC-01,AC:001,AC-001
				// Each number after the first token yields six forms; for ac 5 these are AC:5,
				// AC-5, AC:05, AC-05, AC:005, AC-005. An entry with no number adds nothing.
				keyList.add(tmpKeys[0].toUpperCase()+":"+ tmpKeys[n]);
				keyList.add(tmpKeys[0].toUpperCase()+"-"+ tmpKeys[n]);
				keyList.add(tmpKeys[0].toUpperCase()+":"+"0"+ tmpKeys[n]);
				keyList.add(tmpKeys[0].toUpperCase()+"-"+"0"+ tmpKeys[n]);
				keyList.add(tmpKeys[0].toUpperCase()+":"+"00"+ tmpKeys[n]);
				keyList.add(tmpKeys[0].toUpperCase()+"-"+"00"+ tmpKeys[n]);
			}
		}
		return keyList;
	}
	
	
}
