/*
 * A servlet filter that passes every request to the rest of the chain unchanged. Loading the class
 * turns on its first debug flag and runs ServiceInfoConfig.init(). The container's init call
 * creates a map from RepeatToken to String, and destroy empties it.
 */
package ai.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 
 * <p>
 * RepeatUrlFilter
 * </p>
 * 
 */
public class RepeatUrlFilter implements Filter
{
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static
	{ 
		_DEBUG_1 = true;
		ServiceInfoConfig.init();
	}
	
	/**
	 * Static, so all filter instances share one map, and each init call replaces it.
	 */
	private static Map<RepeatToken,String> urlMap;	
	
	private Lock lock = new ReentrantLock();
	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc)
	throws IOException, ServletException 
	{
		fc.doFilter(req, res);
	}
	
	public void init(FilterConfig fc) throws ServletException
	{
		urlMap = new HashMap<RepeatToken,String>();
	}
	
	public void destroy()
	{
		urlMap.clear();
	}

}
