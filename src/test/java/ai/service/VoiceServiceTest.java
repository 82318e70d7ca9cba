package ai.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.utils.AiGlobal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Text to speech through espeak-ng: a WAV file in the audio folder, faster when cheerful than when sad.
 */
class VoiceServiceTest {

	static File speak(String emotion) {
		JsonObject reply = JsonParser.parseString(new VoiceService().text2Voice(
				"{\"emotion\":\"" + emotion + "\",\"text\":\"当前内容的改动已暂存，暂存的信息仅本人可见\"}")).getAsJsonObject();
		assertTrue(reply.has("file"), reply.toString());
		return new File(reply.get("file").getAsString());
	}

	@Test
	void text2VoiceWritesAWavFileWhoseSpeedFollowsTheEmotion() throws Exception {
		// the outermost folder of the audio folder that is not there yet, removed afterwards
		File made = null;
		for (File f = new File(AiGlobal.TEMP_DIR_AUDIO).getAbsoluteFile(); !f.exists(); f = f.getParentFile()) {
			made = f;
		}
		File cheerful = speak("cheerful");
		File sad = speak("sad");
		try {
			assertTrue(cheerful.getParentFile().equals(new File(AiGlobal.TEMP_DIR_AUDIO)));
			assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(Files.readAllBytes(cheerful.toPath()), 4));
			assertTrue(cheerful.length() < sad.length(), cheerful.length() + " >= " + sad.length());
		} finally {
			cheerful.delete();
			sad.delete();
			if (made != null) {
				FileUtils.deleteDirectory(made);
			}
		}
	}
}
