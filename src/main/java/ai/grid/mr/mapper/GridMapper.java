/*
 * Builds a one-cell Turtle for one grid cell, sets its active areas, and adds it to a shared list.
 */
package ai.grid.mr.mapper;

import ai.grid.Cell;
import ai.grid.Turtle;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一格一个 Turtle：参数 AREA（Cell）、AREA_LIST（Turtle 的表，结果加入其中）。
 * 合并该格内相接且可合并的区域，其结果设为 Turtle 的活动区域。
 */
public class GridMapper<T> extends BaseMapper {

	@Override
	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Cell<T> cell = (Cell<T>) params.get("AREA");
		List<Turtle<T>> turtles = (List<Turtle<T>>) params.get("AREA_LIST");
		List<Cell<T>> members = new ArrayList<Cell<T>>();
		members.add(cell);
		Turtle<T> turtle = new Turtle<T>(members);
		// Areas are formed at the cell's level before the turtle is added, so other threads see it
		// only with its active areas already set.
		turtle.setActiveAreas(turtle.toAreaList(cell.getLevel()));
		// Adds happen under the list's own monitor, so concurrent mapper runs do not corrupt a
		// list that is not synchronised.
		synchronized (turtles) {
			turtles.add(turtle);
		}
		List<Turtle<T>> result = new ArrayList<Turtle<T>>();
		result.add(turtle);
		return result;
	}
}
