package ai.utils;

/**
 * ServiceGlobal
 * <p>
 * Addresses of the outside servers the services call, read from the settings (ServiceInfoConfig) by init():
 * vicuna.index.url (the instruction-type "vicuna index" server; KnowledgeService.detectIntent posts to
 * VICUNA_INDEX_URL + "/instruction/get_instruction_type"), image.generations.url (the image generation
 * server of ImageService.generations) and image.enhance.url, image.sam.url, image.classify.url,
 * image.caption.url (the model servers of ImageServiceProcess). The class loads them once itself; init() reads
 * them again.
 * </p>
 */
public class ServiceGlobal {

	public static String VICUNA_INDEX_URL;

	public static String IMAGE_GENERATIONS_URL;

	public static String IMAGE_ENHANCE_URL;

	public static String IMAGE_SAM_URL;

	public static String IMAGE_CLASSIFY_URL;

	public static String IMAGE_CAPTION_URL;

	static {
		init();
	}

	public static synchronized void init() {
		VICUNA_INDEX_URL = ServiceInfoConfig.get("vicuna.index.url");
		IMAGE_GENERATIONS_URL = ServiceInfoConfig.get("image.generations.url");
		IMAGE_ENHANCE_URL = ServiceInfoConfig.get("image.enhance.url");
		IMAGE_SAM_URL = ServiceInfoConfig.get("image.sam.url");
		IMAGE_CLASSIFY_URL = ServiceInfoConfig.get("image.classify.url");
		IMAGE_CAPTION_URL = ServiceInfoConfig.get("image.caption.url");
	}
}
