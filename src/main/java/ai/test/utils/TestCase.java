/*
 * Declares a test case that supplies its own parameter list and runs on such a list, which may
 * throw.
 */
package ai.test.utils;

import java.util.List;

interface TestCase {
	public Object run(List<Object> params) throws Exception ;
	
	public List<Object> getParams() ;
}
