package ai.openai.pojo;

/**
 * ChatMessage: one message of an OpenAI-style chat ({"role": "system"|"user"|"assistant", "content": text}).
 */
public class ChatMessage {

	private String role;

	private String content;

	public ChatMessage() {
	}

	public ChatMessage(String role, String content) {
		this.role = role;
		this.content = content;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
