package ai.service;

import ai.dao.Conn;
import ai.dao.IConn;

import java.net.ServerSocket;
import java.sql.ResultSet;

import javax.xml.ws.Endpoint;

/** Publishes services on a free localhost port for the tests, and reads or changes the database. */
public class Services {

	public static String publish(Object service) throws Exception {
		String url;
		try (ServerSocket s = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + s.getLocalPort() + "/" + service.getClass().getSimpleName();
		}
		Endpoint.publish(url, service);
		return url;
	}

	public static void sql(String... statements) throws Exception {
		try (IConn conn = new Conn()) {
			for (String s : statements) {
				conn.executeUpdate(s);
			}
		}
	}

	/** The first column of the first row, null when there is none. */
	public static String query(String sql) throws Exception {
		try (IConn conn = new Conn(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
