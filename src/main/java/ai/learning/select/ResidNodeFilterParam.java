package ai.learning.select;

/**
 * How candidates of nodes (trees of nodes, nodes matched) are filtered: at most limit of them,
 * each scoring at least ratio times the score of the best, each holding at most resid residual
 * nodes (nodes that are not known vertices).
 */
public class ResidNodeFilterParam {

	private final int limit;
	private final double ratio;
	private final double resid;

	/**
	 * @param limit the most candidates kept
	 * @param ratio the least share of the best candidate's score a candidate must reach
	 * @param resid the most residual nodes a candidate may hold
	 */
	public ResidNodeFilterParam(int limit, double ratio, double resid) {
		this.limit = limit;
		this.ratio = ratio;
		this.resid = resid;
	}

	/**
	 * The parameters of a filter level, higher levels filtering harder: level 0 (and any level
	 * below 0) the default (8, 0.05, 2), level 1 (4, 0.25, 1), level 2 (2, 0.5, 0), level 3 and
	 * above (1, 1.0, 0), the best candidate alone when it holds no residual node.
	 */
	public static ResidNodeFilterParam generatepParam(int level) {
		switch (level) {
		case 1:
			return new ResidNodeFilterParam(4, 0.25, 1);
		case 2:
			return new ResidNodeFilterParam(2, 0.5, 0);
		default:
			return level > 2 ? new ResidNodeFilterParam(1, 1.0, 0) : new ResidNodeFilterParam(8, 0.05, 2);
		}
	}

	public int getLimit() {
		return limit;
	}

	public double getRatio() {
		return ratio;
	}

	public double getResid() {
		return resid;
	}
}
