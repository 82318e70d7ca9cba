/*
 * Opens JDBC connections to a local MySQL database named aidata with the user and password read
 * from ServiceInfoConfig. The driver class is loaded once, when the class initialises; if loading
 * fails, the error is printed and the class still loads.
 */
package ai.client.migrate;

import ai.utils.ServiceInfoConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

// 数据库工具类
public class DBUtils {
    public final static String driverUrl = "jdbc:mysql://localhost:3306/aidata?useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull&autoReconnect=true";
    public final static String driverClass = "com.mysql.jdbc.Driver";
    public final static String username = ServiceInfoConfig.get("db.user");
    public final static String password = ServiceInfoConfig.get("db.password");
    static {
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            System.out.println("数据库驱动加载失败!!!");
            e.printStackTrace();
        }
    }

    public static Connection getConnection() {
        Connection connection = null;
        try {
            // Each call opens a new connection, which the caller owns and must close; on failure
            // the error is printed and null is returned, so callers must check for null.
            connection = DriverManager.getConnection(driverUrl, username,
                    password);
        } catch (SQLException e) {
            System.out.println("数据库连接失败!!!");
            e.printStackTrace();
        }
        return connection;
    }
}
