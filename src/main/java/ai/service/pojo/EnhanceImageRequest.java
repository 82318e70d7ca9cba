package ai.service.pojo;

/**
 * EnhanceImageRequest
 * <p>
 * The JSON argument of ImageService.enhanceImage: the address of the image to enhance.
 * </p>
 */
public class EnhanceImageRequest {

	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}
}
