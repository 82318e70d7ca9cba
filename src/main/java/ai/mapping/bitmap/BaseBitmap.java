package ai.mapping.bitmap;

/**
 * One member of a bitmap group: the uid at a position (1..dimension) of a group of dimension members.
 */
public class BaseBitmap {

	private final int dimension;
	private final int position;
	private final int uid;

	public BaseBitmap(int dimension, int position, int uid) {
		this.dimension = dimension;
		this.position = position;
		this.uid = uid;
	}

	public int getDimension() {
		return dimension;
	}

	public int getPosition() {
		return position;
	}

	public int getUid() {
		return uid;
	}
}
