package ai.service.pojo;

/**
 * Response
 * <p>
 * The {"status", "data"} reply of an outside server (the instruction-type server: status "success" with the
 * type in data) and of TimeService.timeInference (status "success"/"failed", data the inferred time).
 * </p>
 */
public class Response {

	private String status;

	private String data;

	public Response() {
	}

	public Response(String status, String data) {
		this.status = status;
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public String getData() {
		return data;
	}
}
