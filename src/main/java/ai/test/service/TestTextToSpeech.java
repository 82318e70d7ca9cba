/*
 * Builds a JSON object with an emotion and a Chinese text, passes its string form to
 * VoiceService.text2Voice and prints the returned string.
 */
package ai.test.service;

import ai.service.VoiceService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class TestTextToSpeech {
	
	private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public static void main(String[] args) {
		VoiceService voiceService = new VoiceService();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("emotion", "cheerful");
		jsonObject.addProperty("text", "当前内容的改动已“暂存”，暂存的信息仅本人可见，如需与其他人共享，请“保存为用例”");
		String result = voiceService.text2Voice(gson.toJson(jsonObject));
		System.out.println(result);
	}

}
