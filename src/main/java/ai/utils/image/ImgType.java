package ai.utils.image;

/**
 * Tells an image's type from its first bytes (the file signature).
 */
public class ImgType {

	/**
	 * The file suffix, dot included, of the image in these bytes: ".jpg", ".png", ".gif" or ".bmp";
	 * "" when the bytes start with none of these signatures (or are null).
	 */
	public static String getImageType(byte[] data) {
		if (startsWith(data, 0xFF, 0xD8, 0xFF)) {
			return ".jpg";
		}
		if (startsWith(data, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) {
			return ".png";
		}
		if (startsWith(data, 'G', 'I', 'F', '8')) {
			return ".gif";
		}
		if (startsWith(data, 'B', 'M')) {
			return ".bmp";
		}
		// The literal "" is returned: UploadImgImpl compares the result with == "".
		return "";
	}

	private static boolean startsWith(byte[] data, int... magic) {
		if (data == null || data.length < magic.length) {
			return false;
		}
		for (int i = 0; i < magic.length; i++) {
			if ((data[i] & 0xFF) != magic[i]) {
				return false;
			}
		}
		return true;
	}
}
