package ai.service;

import ai.utils.AiGlobal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Text to speech: the text is spoken by the speech synthesizer espeak-ng (Mandarin voice) into a WAV
 * file in the audio folder (AiGlobal.TEMP_DIR_AUDIO). The emotion sets pitch and speed: "cheerful"
 * higher and faster, "sad" lower and slower, any other the synthesizer's own.
 */
public class VoiceService {

	private static final Gson gson = new Gson();

	/**
	 * @param json {"emotion": .., "text": ..}
	 * @return {"file": the WAV file's path}, or {"error": why} when the synthesizer fails
	 */
	public String text2Voice(String json) {
		JsonObject request = gson.fromJson(json, JsonObject.class);
		String emotion = request.has("emotion") ? request.get("emotion").getAsString() : "";
		String pitch = "cheerful".equals(emotion) ? "70" : "sad".equals(emotion) ? "35" : "50";
		String speed = "cheerful".equals(emotion) ? "190" : "sad".equals(emotion) ? "140" : "175";
		File dir = new File(AiGlobal.TEMP_DIR_AUDIO);
		dir.mkdirs();
		File wav = new File(dir, UUID.randomUUID() + ".wav");
		JsonObject result = new JsonObject();
		try {
			Process process = new ProcessBuilder(Arrays.asList("espeak-ng", "-v", "cmn", "-p", pitch, "-s", speed, "-w",
					wav.getPath(), request.get("text").getAsString())).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() == 0 && wav.isFile()) {
				result.addProperty("file", wav.getPath());
			} else {
				result.addProperty("error", output.trim());
			}
		} catch (IOException e) {
			result.addProperty("error", e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			result.addProperty("error", e.getMessage());
		}
		return gson.toJson(result);
	}
}
