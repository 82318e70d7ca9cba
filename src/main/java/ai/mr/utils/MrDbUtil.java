/*
 * Static helpers between the query code and the data access objects. The dbGet methods build a new
 * DAO per call and skip the query, returning an empty list, when a required argument is null or
 * empty; error_bitid is passed through unchecked. nameToCompId and nameToProdId map a name to the
 * first matching id or to null, and the splitter uses null to tell that a name was not recognized.
 * titleRed and descRed rewrite titles or descriptions in place, wrapping a matched key in an HTML
 * font tag.
 */
package ai.mr.utils;

import ai.bizs.errorquery.dao.AiErrorDetailDao;
import ai.bizs.errorquery.dao.AiProdComponentDao;
import ai.bizs.errorquery.entity.ErrorDetailBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jcs.access.exception.CacheException;

/**
 * <p>基础验证类</p>
 */
public class MrDbUtil {
    public static List<ErrorDetailBean> dbGetByFullId(String error_bitid,String error_compoid,List<String> errornums) throws CacheException, SQLException{
		List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
		List<ErrorDetailBean> resultRest = new ArrayList<ErrorDetailBean>();
		AiErrorDetailDao edDao = new AiErrorDetailDao();
		
		// The DAO is queried only when both a non-empty number list and a component id are
		// present.
		if(errornums!=null && errornums.size()>0 && error_compoid!=null && (!error_compoid.equals(""))){
			resultRest = edDao.getErrorDetailsByFullIds(error_bitid, error_compoid, errornums);
		}

		// Adding into a fresh ArrayList gives the caller a list separate from the one the DAO
		// returned.
		result.addAll(resultRest);
		return result;
    }
    /***
	 * <p>单编号查询</p>
	 *
	 */
	public static List<ErrorDetailBean> dbGetByNumOnly(String error_bitid,String error_compoid,List<String> errornums) throws CacheException, SQLException{
		List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
		
		List<ErrorDetailBean> resultRest = new ArrayList<ErrorDetailBean>();
		AiErrorDetailDao edDao = new AiErrorDetailDao();
		
		if(errornums!=null && errornums.size()>0 && error_compoid!=null && (!error_compoid.equals(""))){
			resultRest = edDao.getErrordetailsByNums(error_bitid, error_compoid, errornums);
		}

		result.addAll(resultRest);
		return result;
	}
	

    
    /**
	 * <p>编号描述</p>
	 *
	 */
    public static List<ErrorDetailBean> dbGetByNumDes(String error_bitid,String error_compoid,String errorNum,String errorDes) throws CacheException, SQLException{
		List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
		
		AiErrorDetailDao edDao = new AiErrorDetailDao();
		
		// All three strings must be non-empty; otherwise the empty list created above is returned.
		if(error_compoid!=null && (!error_compoid.equals("")) && errorNum!=null && (!errorNum.equals(""))
		   && errorDes!=null && (!errorDes.equals("")))
		{
			result = edDao.getErrorByNumDes(error_bitid, error_compoid, errorNum, errorDes);
		}
		
		return result;
	}
    
    
    /**
	 * <p>编号标题</p>
	 *
	 */
    public static List<ErrorDetailBean> dbGetByNumTitle(String error_bitid,String error_compoid,String errorNum,String errorTitle) throws CacheException, SQLException{
		List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
		
		AiErrorDetailDao edDao = new AiErrorDetailDao();
		
		if(error_compoid!=null && (!error_compoid.equals("")) && errorNum!=null && (!errorNum.equals(""))
		   && errorTitle!=null && (!errorTitle.equals("")))
		{
			result = edDao.getErrorByNumTitle(error_bitid, error_compoid, errorNum, errorTitle);
		}
		
		return result;
	}
    
	/** 
	 * <p>组件ID-->字符串</p>
	 * @param id
	 * @return String 
	 */
	public static String compIdToName(String id) {
		AiProdComponentDao prodCompDao = new AiProdComponentDao();
		// The id must parse as an integer; new Integer throws NumberFormatException for
		// non-numeric text.
		return prodCompDao.getProComponentById((new Integer(id)).intValue()).getComponame();
	}
	
	public static String nameToCompId(String name) {
		AiProdComponentDao prodCompDao = new AiProdComponentDao();
		List<String> listId = prodCompDao.getCompByName(name);
		String result = null;
		// Only the first id is used when several rows match the name.
		if(listId!=null && listId.size()>0){
			result = listId.get(0);
		}
		return result;
	}
	
	public static String nameToProdId(String name) {
		AiProdComponentDao prodCompDao = new AiProdComponentDao();
		List<String> listId = prodCompDao.getProdByName(name);
		String result = null;
		if(listId!=null && listId.size()>0){
			result = listId.get(0);
		}
		return result;
	}
	
	/**
	 * <p>错误码描述查询处理</p>
	 * @return List<ErrorDetailBean> 
	 */
	public static List<ErrorDetailBean> dbGetByDesc(String error_bitid,String error_compoid,String key) throws CacheException, SQLException {
		List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
		
		AiErrorDetailDao edDao = new AiErrorDetailDao();
		
		if(error_compoid!=null && (!error_compoid.equals("")) && key!=null && (!key.equals("")))
		{
			result = edDao.getErrorByDescription(error_bitid, error_compoid, key);
		}
		
		return result;
	}
	
	/**
	 * <p>错误码标题查询处理</p>
	 * @return List<ErrorDetailBean> 
	 */
	public static List<ErrorDetailBean> dbGetByTitle(String error_bitid,String error_compoid,String key) throws CacheException, SQLException {
		List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean>();
		
		AiErrorDetailDao edDao = new AiErrorDetailDao();
		
		if(error_compoid!=null && (!error_compoid.equals("")) && key!=null && (!key.equals("")))
		{
			result = edDao.getErrorByTitle(error_bitid, error_compoid, key);
		}
		
		return result;
	}

	/**
	 * <p>错误标题字符添加红色修饰</p>
	 * @param list
	 * @param key
	 * @return void 
	 */
	public static void titleRed(List<ErrorDetailBean> list,String key) {
		for(ErrorDetailBean eD:list) {
			String t= eD.getErrorTitle();
			// Matching ignores case and spaces at the ends of both title and key, but the slice
			// below comes from the original title, so its case is kept.
			if(t.toUpperCase().trim().contains(key.toUpperCase().trim())){
				int i=t.toUpperCase().trim().indexOf(key.toUpperCase().trim());
				// For title Disk Error and key error, i is 5 and tempT is Error.
				String tempT=t.substring(i,i+key.trim().length());
				if(t.equals(tempT)){
					t="<font color = red>"+t+"</font>";
				}
				else {
					// Every occurrence of the slice with that exact case is wrapped; quote and
					// quoteReplacement keep regex and replacement characters literal.
					t=t.replaceAll(Pattern.quote(tempT),Matcher.quoteReplacement("<font color = red>"+tempT+"</font>"));
				}
			}
			// The title is written back even when unchanged, so each bean in the list is updated
			// in place; the title and the key must be non-null.
			eD.setErrorTitle(t);
		}
	}
	
	/**
	 * <p>描述字符添加红色修饰</p>
	 * @param list
	 * @param key
	 * @return void 
	 */
	public static void descRed(List<ErrorDetailBean> list,String key) {
		for(int j=0;j<list.size();j++){
			ErrorDetailBean eD = list.get(j);
			String t= eD.getDescription();
			if(t.toUpperCase().trim().contains(key.toUpperCase().trim())){
				int i=t.toUpperCase().trim().indexOf(key.toUpperCase().trim());
				// As in titleRed, the slice keeps the description's own case for the replacement.
				String tempT=t.substring(i,i+key.trim().length());
				if(t.equals(tempT)){
					t="<font color = red>"+t+"</font>";
				}
				else {
					t=t.replaceAll(Pattern.quote(tempT),Matcher.quoteReplacement("<font color = red>"+tempT+"</font>"));
				}
			}
			eD.setDescription(t);
		}
	}
	
	
}
