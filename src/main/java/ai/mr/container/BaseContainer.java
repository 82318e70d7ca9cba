/*
 * Runs the registered mappers in parallel and gives each one's output to a single shared reducer.
 * A caller registers mappers and at most one reducer, either as objects or by class name. It then
 * calls running() or run(), which blocks until every mapper has finished.
 */
package ai.mr.container;

import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.mr.IReducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 容器基类：注册的 Mapper 在每次运行自建的线程池中并行执行，
 * 每个结果交给 Reducer 的 myReducing(id, list, priority)。
 * 线程池不共享，所以 Mapper 本身也可以是容器（嵌套运行）。
 */
public abstract class BaseContainer<T> implements IRContainer<T> {

	// 默认线程数，setCPU 修改
	private static int cpu = Runtime.getRuntime().availableProcessors();

	// 本容器的线程数，0 表示使用 cpu
	private int threads;

	/**
	 * running() replaces this list instead of clearing it. Each registration therefore runs once,
	 * and mappers registered during a run wait for the next one.
	 */
	private List<IMapper> mappers = new ArrayList<IMapper>();

	private IReducer reducer;

	public BaseContainer() {
	}

	public BaseContainer(int threads) {
		this.threads = threads;
	}

	/**
	 * Static, so it changes the default for every container whose threads is 0. It takes effect
	 * from that container's next run.
	 */
	public static void setCPU(int cpus) {
		cpu = cpus;
	}

	@Override
	public void registerMapper(IMapper mapper) {
		mappers.add(mapper);
	}

	@Override
	public void registerReducer(IReducer reducer) {
		this.reducer = reducer;
	}

	@Override
	public void registMapper(String className, int priority, Map params) {
		try {
			// Needs a no-argument constructor. A reflective failure is printed and the mapper is
			// simply not registered, with no error returned to the caller.
			IMapper mapper = (IMapper) Class.forName(className).getDeclaredConstructor().newInstance();
			mapper.setParameters(params);
			mapper.setPriority(priority);
			registerMapper(mapper);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void registReducer(String className, int priority, Map params) {
		try {
			// The new reducer replaces any earlier one, so only the last registration receives
			// results.
			registerReducer((IReducer) Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IRContainer<T> Init() {
		return this;
	}

	@Override
	public void run() {
		running();
	}

	/**
	 * 执行并清空已注册的 Mapper，全部结束后返回 Reducer 的结果（无 Reducer 时为空表）
	 */
	@Override
	public List running() {
		// The list is swapped before any mapper starts, so the loop below never sees a list that
		// is still being added to.
		List<IMapper> todo = mappers;
		mappers = new ArrayList<IMapper>();
		if (!todo.isEmpty()) {
			// The pool is never larger than the number of mappers. With threads 0, cpu 8 and 3
			// mappers, n = 3; with threads 2 and 5 mappers, n = 2.
			int n = Math.min(threads > 0 ? threads : cpu, todo.size());
			ExecutorService pool = Executors.newFixedThreadPool(n);
			List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
			for (IMapper mapper : todo) {
				tasks.add(() -> {
					map(mapper);
					return null;
				});
			}
			try {
				// invokeAll returns only when every task is done. Since map() catches everything
				// itself, the returned futures all hold null and are ignored.
				pool.invokeAll(tasks);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Sets the interrupt flag again so the caller can still see the interruption.
				Thread.currentThread().interrupt();
			} finally {
				pool.shutdown();
			}
		}
		// The reducer is not reset between runs. A reducer that keeps state returns the results of
		// earlier runs together with this one.
		return reducer == null ? new ArrayList<Object>() : reducer.getResult();
	}

	// 单个 Mapper 出错只打印，不影响其它 Mapper
	private void map(IMapper mapper) {
		try {
			List<?> list = mapper.myMapping();
			if (reducer != null) {
				// The id is the class name, so two mappers of one class report the same id. Calls
				// may come from several pool threads at once.
				reducer.myReducing(mapper.getClass().getName(), list, mapper.getPriority());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		// 线程池随每次运行创建并关闭，这里无资源可释放
	}
}
