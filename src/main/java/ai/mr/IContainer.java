package ai.mr;

/**
 * Map 容器：注册 Mapper 后 run()，run() 在所有 Mapper 结束后才返回
 */
public interface IContainer<T> extends AutoCloseable {

	void registerMapper(IMapper mapper);

	void run();

	@Override
	void close();
}
