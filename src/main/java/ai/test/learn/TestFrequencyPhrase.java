/*
 * Runs selected-phrase frequency learning for ten seconds. A pool of 4096 selected phrases is
 * hashed with UniHash by the producer. The consumer reads a shingle reference table of 51200 and
 * writes into a selected-phrase frequency table of 5,120,000, using a node-factors DAO. Both are
 * joined in a threaded pipeline that starts, runs while the main thread sleeps, then stops.
 */
package ai.test.learn;

import ai.dao.Pool;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.asynchron.SelectedPhrasePool;
import ai.dao.asynchron.ShingleSentenceFrequencyTable;
import ai.dao.joins.NodeFactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.learning.parallel.SelectedPhraseSubstitutionConsumer;
import ai.learning.parallel.SelectedPhraseSubstitutionProducer;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.ProducerConsumerPipeline;
import ai.mr.pipeline.ThreadedProducerConsumerPipeline;

import java.util.concurrent.TimeUnit;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class TestFrequencyPhrase {
	public static void main(String[] argv){
		TestFrequencyPhrase.initProxool();
		
		Pool<PooledPhrase> sentencePool = new SelectedPhrasePool(4096);
		FrequencyTable<Double> frequencyTable = new SelectedPhraseFrequencyTable(5120000);
		// Reference counts the consumer reads, separate from the table it writes.
		FrequencyTable<Double> referenceTable = new ShingleSentenceFrequencyTable(51200);
		
		ProducerConsumerPipeline<SubstitutionString> shingleProcessor = 
				new ThreadedProducerConsumerPipeline<SubstitutionString>(1,1, 8,Integer.MAX_VALUE);
		shingleProcessor.connect(new SelectedPhraseSubstitutionProducer(sentencePool,new UniHash()));
		shingleProcessor.connect(new SelectedPhraseSubstitutionConsumer(referenceTable,frequencyTable,new NodeFactorsDao()));
		
		shingleProcessor.start();
		
		try {
			// Ten seconds suits a short trial run; an interrupt skips stop.
			TimeUnit.SECONDS.sleep(10);
			
			shingleProcessor.stop();
		} catch (InterruptedException exc) {
			exc.printStackTrace();
		}
	}
	
    /**
     * Loads the same Proxool XML as TestFrequencyKeywords; failures are only printed.
     */
    public static void initProxool(){
        try{
          JAXPConfigurator.configure(
        		  "WebRoot/WEB-INF/proxool.xml",
        		  false);
        }catch(ProxoolException pe){
          pe.printStackTrace();
        }
    } 
}
