/*
 * Runs k-shingle frequency learning for eight hours. Proxool is set up from its XML file first.
 * Then a shingle sentence pool of 8192 and a frequency table of 51200 are created, and a
 * dictionary binding the "SegmentCh" structure to three word dictionaries is built. A KShingle
 * producer reading the pool and that dictionary, and a consumer writing counts into the table
 * through a threshold DAO, are connected to a threaded pipeline. The pipeline starts, the main
 * thread sleeps, and then the pipeline stops.
 */
package ai.test.learn;

import ai.dao.Pool;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.ShingleSentenceFrequencyTable;
import ai.dao.asynchron.ShingleSentencePool;
import ai.dao.asynchron.ShingleThresholdDao;
import ai.dao.store.DictRepository;
import ai.index.AiTextDictionary;
import ai.learning.parallel.KShingleSubstitutionConsumer;
import ai.learning.parallel.KShingleSubstitutionProducer;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.ProducerConsumerPipeline;
import ai.mr.pipeline.ThreadedProducerConsumerPipeline;

import java.util.concurrent.TimeUnit;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class TestFrequencyKeywords {

	public static void main(String[] argv){
		initProxool();
		
		Pool<PooledPhrase> sentencePool = new ShingleSentencePool(8192);
		FrequencyTable<Double> frequencyTable = new ShingleSentenceFrequencyTable(51200);
		
		ProducerConsumerPipeline<SubstitutionString> shingleProcessor = 
				new ThreadedProducerConsumerPipeline<SubstitutionString>(1,1, 8,Integer.MAX_VALUE);
		DictRepository repository = new DictRepository();
		String bindStructure = "SegmentCh";
		String[] bindDicts={"UserCh", "SegmentEn","UserEn"};
		AiTextDictionary combinedDict=repository
				.bind(bindStructure,bindDicts);
		
		shingleProcessor.connect(new KShingleSubstitutionProducer(combinedDict,sentencePool));
		shingleProcessor.connect(new KShingleSubstitutionConsumer(frequencyTable,new ShingleThresholdDao()));
		
		shingleProcessor.start();
		
		try {
			// The main thread only sleeps while pipeline threads work; if it is interrupted, stop
			// is skipped and the trace is printed.
			TimeUnit.HOURS.sleep(8);
			
			shingleProcessor.stop();
		} catch (InterruptedException exc) {
			exc.printStackTrace();
		}
	}
	
    public static void initProxool(){
        try{
          // The path is relative to the working directory, and false turns off XML validation; a
          // ProxoolException is printed and execution continues.
          JAXPConfigurator.configure(
        		  "WebRoot/WEB-INF/proxool.xml",
        		  false);
        }catch(ProxoolException pe){
          pe.printStackTrace();
        }
    } 
}
