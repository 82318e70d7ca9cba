package ai.calc.select;

import java.util.ArrayList;
import java.util.List;

/**
 * Selectors applied one after another: each chooses among the items the one before it chose.
 */
public class SelectorChain<T> implements Selector<T> {

	private final List<Selector<T>> selectors;

	/**
	 * @param selectors the selectors, in the order they are applied
	 */
	public SelectorChain(List<Selector<T>> selectors) {
		this.selectors = new ArrayList<Selector<T>>(selectors);
	}

	public List<T> select(List<T> items) {
		List<T> result = items;
		for (Selector<T> selector : selectors) {
			if (result.isEmpty()) {
				break;
			}
			result = selector.select(result);
		}
		return result;
	}
}
