package ai.qa;

/**
 * Settings of the question answering.
 */
public interface AiGlobalQA {
	boolean IS_QA_ASSOCIATE_BUCKET_SENSIBLE = false;
	String[] Wechat_AI_Prompt = { "这个问题我还不会，换个说法试试吧。", "我没有听懂，能再说详细一点吗？" };
}
