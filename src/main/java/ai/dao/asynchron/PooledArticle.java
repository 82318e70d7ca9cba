package ai.dao.asynchron;

/**
 * An article of an article pool.
 */
public class PooledArticle {

	private int tid;
	private String article;
	private String source;
	private double substitutable;

	/**
	 * @param substitutable the share of the article that keyword substitution left, as last
	 * measured (0 when never measured)
	 */
	public PooledArticle(int tid, String article, String source, double substitutable) {
		this.tid = tid;
		this.article = article;
		this.source = source;
		this.substitutable = substitutable;
	}

	public int getTid() {
		return tid;
	}

	public String getArticle() {
		return article;
	}

	public String getSource() {
		return source;
	}

	public double getSubstitutable() {
		return substitutable;
	}

	public void setSubstitutable(double substitutable) {
		this.substitutable = substitutable;
	}
}
