package ai.service.pojo;

/**
 * CaptionRequest
 * <p>
 * The JSON argument of ImageService.caption: the address of the image to describe.
 * </p>
 */
public class CaptionRequest {

	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}
}
