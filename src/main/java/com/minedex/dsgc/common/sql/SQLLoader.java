package com.minedex.dsgc.common.sql;

import com.minedex.dsgc.common.cache.env.SystemEnvConstants;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * SQL语句加载器：按KEY返回资源文件dsgc-sql.properties中的SQL文本；
 * 有“KEY.数据库类型”（如SQL_BAK_RPT_DATA.MYSQL）时优先取该数据库的文本
 */
public class SQLLoader {

    private static final String SQL_RESOURCE = "dsgc-sql.properties";

    private static final Properties SQLS = new Properties();

    static {
        try (InputStream in = SQLLoader.class.getClassLoader().getResourceAsStream(SQL_RESOURCE)) {
            SQLS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ExceptionInInitializerError("无法加载SQL资源" + SQL_RESOURCE + "：" + e);
        }
    }

    /**
     * @param key SQL编码
     * @return SQL文本
     * @throws IllegalArgumentException 未定义的KEY
     */
    public static String sql(String key) {
        String sql = SQLS.getProperty(key + "." + SystemEnvConstants.DB_TYPE, SQLS.getProperty(key));
        if (sql == null) {
            throw new IllegalArgumentException("未定义的SQL：" + key);
        }
        return sql;
    }
}
