/*
 * Runs a SearchContainer over mappers registered by class-name string and reduced by
 * SearchReducer. The tests check four things: results come back by summed priority, highest first;
 * a mapper that throws loses only its own results; an id that contains another id stays a separate
 * row; and nested containers finish. NestedMapper is itself a container inside an outer one, so
 * nesting with more outer mappers than CPUs must still end within ten seconds.
 */
package ai.mr.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SearchContainerTest {

	/**
	 * Passed as a string to registMapper, the same way the other mapper names are given.
	 */
	static final String MAPPER = IdsMapper.class.getName();
	static final String REDUCER = "ai.mr.reducer.basic.SearchReducer";

	/** 为参数 ids 中每个错误号返回一个 ErrorDetailBean */
	public static class IdsMapper extends BaseMapper {
		@Override
		public List<?> myMapping() {
			List<ErrorDetailBean> list = new ArrayList<ErrorDetailBean>();
			// The unchecked cast needs "ids" to hold a List<String>, as ids() builds it;
			// parameters without that key fail here.
			for (String id : (List<String>) getParameters().get("ids")) {
				ErrorDetailBean bean = new ErrorDetailBean();
				bean.setErrorId(id);
				list.add(bean);
			}
			return list;
		}
	}

	public static class FailingMapper extends BaseMapper {
		@Override
		public List<?> myMapping() {
			// Thrown on every call; failingMapperDoesNotSinkTheOthers expects the container to
			// drop only this mapper's part.
			throw new IllegalStateException("mapper failure (expected by the test)");
		}
	}

	/** 像 ErrorQueryMapper 一样：本身是容器，运行自己的 Mapper */
	public static class NestedMapper extends SearchContainer implements IMapper {
		/**
		 * Handed unchanged to the inner mapper and reducer, so the inner IdsMapper sees the outer
		 * mapper's "ids".
		 */
		Map params;
		int priority;

		@Override
		public List myMapping() {
			// Each call registers on this object and runs it; the inner reduced list becomes this
			// mapper's output for the outer container.
			registMapper(MAPPER, 1, params);
			registReducer(REDUCER, 1, params);
			return Init().running();
		}

		@Override
		public void setParameters(Map params) {
			this.params = params;
		}

		@Override
		public void setPriority(int priority) {
			this.priority = priority;
		}

		@Override
		public int getPriority() {
			return priority;
		}
	}

	static Map<String, Object> ids(String... ids) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", Arrays.asList(ids));
		return params;
	}

	static List<String> errorIds(List<?> result) {
		List<String> out = new ArrayList<String>();
		for (Object o : result) {
			out.add(((ErrorDetailBean) o).getErrorId());
		}
		return out;
	}

	@Test
	void reducesAllMappersWithSummedPrioritiesHighestFirst() {
		try (SearchContainer container = new SearchContainer()) {
			container.registReducer(REDUCER, 1, null);
			container.registMapper(MAPPER, 1, ids("BEA-001", "BEA-002"));
			container.registMapper(MAPPER, 5, ids("BEA-003"));
			container.registMapper(MAPPER, 3, ids("BEA-002"));
			// BEA-001: 1, BEA-002: 1+3, BEA-003: 5
			assertEquals(Arrays.asList("BEA-003", "BEA-002", "BEA-001"), errorIds(container.Init().running()));
		}
	}

	@Test
	void anIdWithinAnotherIdIsAnErrorOfItsOwn() {
		try (SearchContainer container = new SearchContainer()) {
			container.registReducer(REDUCER, 1, null);
			// Both ids get priority 2 and keep the order the mapper returns them, and BEA-001 is
			// not merged into BEA-0012.
			container.registMapper(MAPPER, 2, ids("BEA-0012", "BEA-001"));
			assertEquals(Arrays.asList("BEA-0012", "BEA-001"), errorIds(container.Init().running()));
		}
	}

	@Test
	void failingMapperDoesNotSinkTheOthers() {
		try (SearchContainer container = new SearchContainer()) {
			container.registReducer(REDUCER, 1, null);
			container.registMapper(MAPPER, 1, ids("BEA-001"));
			// With priority 9 this mapper would rank first if it returned anything; only BEA-002
			// (2) and BEA-001 (1) remain.
			container.registMapper(FailingMapper.class.getName(), 9, null);
			container.registMapper(MAPPER, 2, ids("BEA-002"));
			assertEquals(Arrays.asList("BEA-002", "BEA-001"), errorIds(container.Init().running()));
		}
	}

	@Test
	void nestedContainersFinish() {
		// 外层 Mapper 多于 CPU 数：共享的固定线程池会被等待内层 Mapper 的外层 Mapper 占满
		int n = Runtime.getRuntime().availableProcessors() + 1;
		List<String> expected = new ArrayList<String>();
		try (SearchContainer container = new SearchContainer()) {
			container.registReducer(REDUCER, 1, null);
			for (int i = 1; i <= n; i++) {
				String id = String.format("BEA-%03d", i);
				// Mapper i gets priority i, and inserting each id at the front lists the highest
				// first; with n = 5 that is BEA-005 down to BEA-001.
				container.registMapper(NestedMapper.class.getName(), i, ids(id));
				expected.add(0, id);
			}
			// The run happens on another thread and is aborted after ten seconds, so a deadlock
			// fails the test instead of hanging it.
			List<?> result = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> container.Init().running());
			assertEquals(expected, errorIds(result));
		}
	}
}
