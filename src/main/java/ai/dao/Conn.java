package ai.dao;

import ai.core.AiGlobalDB;
import ai.utils.ServiceInfoConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

/**
 * A pooled connection. The name is looked up in AiGlobalDB.dbinfos; a name not found there is taken
 * as a proxool alias. Outside the web application (a main, a test) the pools are configured from
 * the file of the setting "proxool.file" on first use.
 */
public class Conn implements IConn {
	private Connection conn;

	public Conn() {
		this(AiGlobalDB.defaultDB);
	}

	public Conn(String dbName) {
		DBInfo info = AiGlobalDB.dbinfos.get(dbName);
		String alias = info == null ? dbName : info.getAlias();
		try {
			configure(alias);
			conn = DriverManager.getConnection("proxool." + alias);
		} catch (SQLException | ProxoolException e) {
			throw new IllegalStateException("No connection to " + dbName, e);
		}
	}

	private static synchronized void configure(String alias) throws ProxoolException {
		if (!Arrays.asList(ProxoolFacade.getAliases()).contains(alias)) {
			JAXPConfigurator.configure(ServiceInfoConfig.get("proxool.file"), false);
		}
	}

	public Statement createStatement() throws SQLException {
		return conn.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return conn.prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return conn.prepareStatement(sql, columnNames);
	}

	public int executeUpdate(String sql) throws SQLException {
		try (Statement st = conn.createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	public void rollback() throws SQLException {
		conn.rollback();
	}

	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
