package com.minedex.dsgc.common.utils;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * 数据库连接工具类。
 * DS_USE_JNDI为true时（WebLogic中）按JNDI名称查找数据源；否则按环境变量中的JDBC设置直接连接：
 * DSGC_DB_URL/DSGC_DB_USER/DSGC_DB_PD，SOA-infra库为SOAINFRA_DB_URL/USER/PD（未配置时同DSGC库），
 * XA连接为DSGC_XA_DB_URL/USER/PD（未配置时同DSGC库）。JNDI名称同样可由环境变量DSGC_DS_JNDI、
 * SOAINFRA_DS_JNDI、DSGC_XA_DS_JNDI指定。获取失败时返回null。
 */
public class DSUtils {

    private static final String DSGC = "DSGC";
    private static final String SOAINFRA = "SOAINFRA";
    private static final String DSGC_XA = "DSGC_XA";

    /**
     * DSGC库连接
     */
    public static Connection getDSGCDBConnect() {
        return getConnect(DSGC, "jdbc/DSGCDS");
    }

    /**
     * 按数据源名称获取连接：JNDI方式下为JNDI名称，JDBC方式下为JDBC URL（用户、密码同DSGC库）
     */
    public static Connection getDSGCDBConnect(String dsName) {
        try {
            if (SystemEnvConstants.DS_USE_JNDI) {
                return lookup(dsName);
            }
            return DriverManager.getConnection(dsName, setting(DSGC, "USER"), setting(DSGC, "PD"));
        } catch (Exception e) {
            System.out.println("无法获取数据源" + dsName + "的连接：" + e);
            return null;
        }
    }

    /**
     * XA数据源连接
     */
    public static Connection getDSGCDBConnectXA() {
        return getConnect(DSGC_XA, "jdbc/DSGCXADS");
    }

    /**
     * OSB报告库（WLI_QS_REPORT_*）连接
     */
    public static Connection getSoaInfraDBConnect() {
        return getConnect(SOAINFRA, "jdbc/SOAInfraDS");
    }

    /**
     * 缓存加载所用连接（DSGC库）
     */
    public static Connection getCacheDBConnect() {
        return getDSGCDBConnect();
    }

    /**
     * 按KEY获取连接：FND_PROPERTIES中配置了“KEY_DS”时取该数据源，否则取DSGC库
     */
    public static Connection getConnectionByKey(String key) {
        String dsName = FndPropertiesHelper.getPropertyValue(key + "_DS");
        if (dsName == null || dsName.trim().length() == 0) {
            return getDSGCDBConnect();
        }
        return getDSGCDBConnect(dsName.trim());
    }

    /**
     * 数据库当前时间（毫秒）
     */
    public static long getDBSysdateInMills(Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("select sysdate from dual");
            rs = ps.executeQuery();
            rs.next();
            return rs.getTimestamp(1).getTime();
        } finally {
            close(rs);
            close(ps);
        }
    }

    public static boolean loggingIsOracleDB() {
        return SystemEnvConstants.DB_TYPE_ORACLE.equals(SystemEnvConstants.DB_TYPE);
    }

    public static void rollback(Connection conn) {
        try {
            if (conn != null && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (Exception e) {
        }
    }

    public static void close(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
    }

    public static void close(Statement st) {
        try {
            if (st != null) {
                st.close();
            }
        } catch (Exception e) {
        }
    }

    public static void close(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
        }
    }

    public static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    public static void close(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    private static Connection getConnect(String kind, String dftJndiName) {
        try {
            if (SystemEnvConstants.DS_USE_JNDI) {
                String jndiName = System.getenv(kind + "_DS_JNDI");
                return lookup(jndiName == null || jndiName.length() == 0 ? dftJndiName : jndiName);
            }
            String url = setting(kind, "URL");
            if (url == null) {
                System.out.println("未配置环境变量" + DSGC + "_DB_URL，无法获取" + kind + "数据库连接");
                return null;
            }
            return DriverManager.getConnection(url, setting(kind, "USER"), setting(kind, "PD"));
        } catch (Exception e) {
            System.out.println("无法获取" + kind + "数据库连接：" + e);
            return null;
        }
    }

    /**
     * 读取JDBC设置KIND_DB_NAME，未配置时取DSGC_DB_NAME
     */
    private static String setting(String kind, String name) {
        String value = System.getenv(kind + "_DB_" + name);
        if ((value == null || value.length() == 0) && !DSGC.equals(kind)) {
            value = System.getenv(DSGC + "_DB_" + name);
        }
        return value == null || value.length() == 0 ? null : value;
    }

    private static Connection lookup(String jndiName) throws Exception {
        InitialContext ctx = new InitialContext();
        try {
            return ((DataSource) ctx.lookup(jndiName)).getConnection();
        } finally {
            ctx.close();
        }
    }
}
