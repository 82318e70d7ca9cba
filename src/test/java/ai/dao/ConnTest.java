/*
 * Opens a Conn for each name and asks the server which database it reached: the default and "ai"
 * both land in aidata, while aitmp and aipool reach their own.
 */
package ai.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class ConnTest {

	static String database(IConn conn) throws Exception {
		// The passed connection is closed once the name is read.
		try (IConn c = conn; ResultSet rs = c.createStatement().executeQuery("select database()")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void namesReachTheirDatabasesThroughThePool() throws Exception {
		assertEquals("aidata", database(new Conn()));
		assertEquals("aidata", database(new Conn("ai")));
		assertEquals("aitmp", database(new Conn("aitmp")));
		assertEquals("aipool", database(new Conn("aipool")));
	}
}
