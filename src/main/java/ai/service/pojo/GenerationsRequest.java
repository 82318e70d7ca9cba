package ai.service.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * GenerationsRequest
 * <p>
 * The body of an OpenAI-style image generation request (ImageService.generations): every field the server
 * accepts is kept, so that the request passes through unchanged but for its prompt.
 * </p>
 */
public class GenerationsRequest {

	private String prompt;

	private String model;

	private Integer n;

	private String quality;

	@SerializedName("response_format")
	private String responseFormat;

	private String size;

	private String style;

	private String user;

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
}
