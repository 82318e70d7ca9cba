package ai.dao.asynchron;

/**
 * A phrase or sentence of a phrase pool. Two pooled phrases are equal when their texts are.
 */
public class PooledPhrase {

	private int dimension;
	private int tid;
	private int state;
	private String text;
	private int priority = 100;

	/**
	 * @param dimension its length (a phrase's characters, a sentence's words)
	 * @param tid its id in the pool, -1 when it is not stored
	 * @param state its state in the pool, -1 when not known
	 */
	public PooledPhrase(int dimension, int tid, int state, String text) {
		this.dimension = dimension;
		this.tid = tid;
		this.state = state;
		this.text = text;
	}

	/**
	 * -1 when it is not stored.
	 */
	public Integer getTid() {
		return tid;
	}

	void setTid(int tid) {
		this.tid = tid;
	}

	public String getText() {
		return text;
	}

	int getDimension() {
		return dimension;
	}

	int getPriority() {
		return priority;
	}

	/**
	 * Higher priorities are handed out first; 100 unless set.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PooledPhrase)) {
			return false;
		}
		String other = ((PooledPhrase) o).text;
		return text == null ? other == null : text.equals(other);
	}

	@Override
	public int hashCode() {
		return text == null ? 0 : text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
