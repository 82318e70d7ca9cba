/*
 * Sends a fixed list of Chinese questions, one at a time, to KnowledgeService.questionAnswer and
 * prints each question and answer. The static fields build the node and edge repositories, the
 * word and node tables, the structure dictionary and a structure frequency table when the class
 * initialises, so all of them exist before main runs.
 */
package ai.test.service;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.index.StructureDict;
import ai.learn.questionAnswer.QuestionAnswerAssociator;
import ai.service.KnowledgeService;

public class TestQuestionAnswer {
	
	private static QuestionAnswerAssociator qaProcessor;
	
	private static NodeRepository nodeRepo = new NodeRepository();
	private static EdgeRepository edgeRepo = new EdgeRepository();
	
	private static StructWordProbTable	wordTable		= new StructWordProbTable();
	private static StructNodeFreqTable	nodeTable		= new StructNodeFreqTable();
	private static StructureDict  structDict = new StructureDict();
	/**
	 * This table is created with a capacity argument of 512000000, and it is built during class
	 * initialisation, not inside main.
	 */
	private static IndexedFrequencyTable<Double>  structureFreqTable = new StructureFrequencyTable(512000000);

	public static void main(String[] args) {
		
		String[] questions = {
				"语言的三要素",
				"蓝海金融",
				"蓝海金融在哪？",
				"蓝海金融西安营业部",
				"怎么开户？",
				"什么是股票型基金？",
				"你吃了吗？",
				"我饿了",
				"我揍你",
				"蓝海金融客服电话",
				"怎么进不去啊？",
				"蓝海金融小蓝助手",
				"哪里看新闻？",
				"基金有哪些种类？",
				"私募基金登记备案的方式？",
				"蓝海金融怎么办理网上开户业务？",
				"蓝海金融有哪些营业部",
				"蓝海金融是做什么的",
 				"蓝海金融的服务热线是多少？",
				"债券期权交易是什么？",
				"怎么了解证券行业？",
				"蓝海金融在北京有哪些营业部?",
				"蓝海金融在西安有哪些营业部?",
				"蓝海金融小蓝助手有哪些功能？",
				"如何办理开户手续？",
				"存入营业部的资金如何计费？",
				"投资者如何办理或变更指定交易？",
				"新股申购的步骤如何？",
				"已退市的股票信息如何获得？",
				"办理股份转让业务所需时间是多少？",
				"在办理股份转让业务过程中还有什么需要注意的吗？",
				
				"你过得好吗？",
				"很高兴遇见你",
				"今天天气怎么样",
				"你今天心情好吗？",
				"如何投诉券商？",
				"什么是证券投资顾问业务？",
				"证券投资顾问与证券经纪人有什么区别？",
				"与投资顾问沟通有哪些方式？",
				"什么是申购与认购？",
				"如何计算开放式基金的申购费用与份额？",
				"什么是赎回？",
				"什么是份额赎回？",
				"赎回费是多少？",
				"什么是私募基金？",
				"私募基金与公募基金有什么区别？",
				"申购，赎回的确认依据是什么？",
				"自我管理型基金的界定？",
				"备案私募基金定期更新要求？"
		};
		
		String[] answers = {
				"语言的三要素是语音、语法和词汇",
		};
		
		KnowledgeService learn = new KnowledgeService();
		
		// Questions are asked strictly in array order, and each call finishes before the next
		// question is printed.
		for (int i = 0; i < questions.length; i++) {
			System.out.println("[DEBUG-1] Question : " + questions[i]);
			// Every question uses the same second argument, "testxx".
			String answer = learn.questionAnswer(questions[i],"testxx");
			System.out.println("[DEBUG-1] Answer : " + answer);
		}
		
	}
	
}
