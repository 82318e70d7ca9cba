/*
 * Web methods for a crawler: one stores crawled text with its source in the phrase pool and then
 * fires the phrase and article learning triggers, the other reports whether a source URL is
 * already stored.
 */
package ai.service;

import ai.learning.dao.AiPoolDao;
import ai.learning.trigger.ArticleTrigger;
import ai.learning.trigger.ITrigger;
import ai.learning.trigger.KShingleTrigger;
import ai.utils.AiGlobal;
import ai.utils.StringUtils;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.lang3.StringEscapeUtils;

@WebService
public class CrawlService {
	
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static{
		_DEBUG_1 = true;
	}
	private static int _DEBUG_COUNT = 0;
	
	
	
	/**
	 * Shared by all calls, whereas a new KShingleTrigger is created on each call.
	 */
	private static ITrigger acTrigger = new ArticleTrigger();

	/**
    * return true if the content was stored in the pool, false otherwise
    * */
	@WebMethod
	public boolean saveCrawlKnowledge(String content, String source) {
		// Everything sits inside one character class, so every listed character, including ? and
		// |, is a separator; "a，b。c" splits into a, b and c.
		String regx = "[、“”，。？！：；()（）【】《》,/\\\".:;!\\?\r\n?|\n]";
		// Full-width characters are converted to half-width before XML entities are unescaped, and
		// the split runs on the result.
		content = StringEscapeUtils.unescapeXml(StringUtils.full2HalfChange(content));
		String[] parts = content.split(regx);
		boolean result = false;
		// Blank content is not stored and result stays false, but the triggers below still fire.
		if (!StringUtils.isEmpty(content.trim())) {
			result = new AiPoolDao().addPoolPhrase(content, parts, source);
		}

		if(AiGlobal.IS_PHRASE_LEARNING_SENSIBLE){
			ITrigger ksTrigger = new KShingleTrigger();
			ksTrigger.triggerLearning();
		}
		
		if(AiGlobal.IS_ARTICLE_LEARNING_SENSIBLE){
			acTrigger.triggerLearning();
		}
		
		return result;
	}

	@WebMethod
	public boolean isUrlCrawled(String url) {
		boolean result = false;
		// A null url throws NullPointerException on trim; a blank url returns false without
		// querying the DAO.
		if (!StringUtils.isEmpty(url.trim())) 
			result = new AiPoolDao().isSourceExist(url);

		return result;
	}

	public static void main(String[] args) {

	}
}
