/*
 * Produces a single batch of substitution strings from one article, then holds later callers. The
 * first produce call splits the text into Chinese sentences, regroups them with splitByNodeCounts,
 * runs fuzzy dictionary substitution and returns the result as one list. After that, produce waits
 * up to a day and returns null. The produced flag and the object's monitor are shared with
 * waitUntilProduced, which lets another thread block until the batch has been handed out.
 */
package ai.test.learn;

import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.Producer;
import ai.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FeedArticleProducer implements Producer<ArrayList<SubstitutionString>> {

	private String article;
	/**
	 * Set to true only in produce's finally block, and read under the monitor.
	 */
	private boolean produced;
	
	public FeedArticleProducer(String article){
		this.article=article;
		this.produced=false;
	}
	
	@Override
	public void init() {
	}

	@Override
	public synchronized Collection<ArrayList<SubstitutionString>> produce() throws Exception {
		// After the single batch, every call waits a day, without holding the lock, and then
		// returns null.
		if(produced){
			try {
				TimeUnit.DAYS.timedWait(this, 1);
			} catch (InterruptedException exc) {
				
			}
			return null;
		}
		
		try{
			List<String> sentces = StringUtils.toFullChineseSentences(article);
			List<String> finalSentences = SubstitutionUtil.splitByNodeCounts(sentces,12);
			
			System.out.println("Going to learn: "
					+ finalSentences);
			Collection<SubstitutionString> substituted =new ArrayList<SubstitutionString>(SubstitutionUtil.parallelFuzzySubstituteDict(finalSentences));
			
			// The single-element collection means the pipeline receives the whole article as one
			// batch.
			return Arrays.asList(new ArrayList<SubstitutionString>(substituted));
		}finally{
			// In finally, so waiters wake and the flag flips even if splitting or substitution
			// throws; woken threads still need the lock, so they see produced as true.
			this.notifyAll();
			this.produced=true;
		}
		
	}

	@Override
	public void cleanup() {
	}
	
	/**
	 * Waits only once: whether it is woken by notifyAll or by a swallowed interrupt, it returns
	 * without checking produced again.
	 */
	public synchronized void waitUntilProduced(){
		if(produced){
			return;
		}
		try {
			this.wait();
		} catch (InterruptedException exc) {
			
		}
	}

}
