package ai.utils;

/**
 * ServiceGlobal
 * <p>
 * Addresses of the outside servers the services call, read from the settings (ServiceInfoConfig) by init():
 * vicuna.index.url (the instruction-type "vicuna index" server; KnowledgeService.detectIntent posts to
 * VICUNA_INDEX_URL + "/instruction/get_instruction_type") and image.generations.url (the image generation
 * server of ImageService.generations). The class loads them once itself; init() reads them again.
 * </p>
 */
public class ServiceGlobal {

	public static String VICUNA_INDEX_URL;

	public static String IMAGE_GENERATIONS_URL;

	static {
		init();
	}

	public static synchronized void init() {
		VICUNA_INDEX_URL = ServiceInfoConfig.get("vicuna.index.url");
		IMAGE_GENERATIONS_URL = ServiceInfoConfig.get("image.generations.url");
	}
}
