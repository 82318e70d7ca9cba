package ai.service.imp;

import ai.learning.service.OpenAIService;

import java.io.IOException;

/**
 * TranslateProcess
 * <p>
 * Chinese to English through the LLM server, with the prompt KnowledgeService.translate sends.
 * </p>
 */
public class TranslateProcess {

	private static final String TRANSLATE_PROMPT = "Translate this into English:\n";

	private OpenAIService openAIService = new OpenAIService();

	/**
	 * @return the English text; the text itself when the server cannot be reached or gives no answer
	 */
	public String zhToEnglish(String text) {
		String result = null;
		try {
			result = openAIService.translate(TRANSLATE_PROMPT + text);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result == null ? text : result;
	}
}
