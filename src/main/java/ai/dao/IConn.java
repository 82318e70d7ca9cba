/*
 * Statements and transactions on one of the program's databases; Conn implements it over a pooled
 * connection.
 */
package ai.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A connection to one of the program's databases.
 */
public interface IConn extends AutoCloseable {
	Statement createStatement() throws SQLException;

	PreparedStatement prepareStatement(String sql) throws SQLException;

	PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException;

	int executeUpdate(String sql) throws SQLException;

	void setAutoCommit(boolean autoCommit) throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;

	/**
	 * Redeclared without a checked exception, so a try-with-resources block on an IConn needs no
	 * catch for closing.
	 */
	@Override
	void close();
}
