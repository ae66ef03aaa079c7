package com.minedex.dsgc;

import com.minedex.dsgc.common.utils.DSUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tests' database: the in-memory H2 of DSGC_DB_URL (set by the pom), made once per test JVM
 * from the shipped db/schema.sql and db/data.sql.
 */
public final class TestDb {

    /**
     * ready is read and written only inside the synchronized init. The scripts therefore run at
     * most once per JVM even when test classes start in parallel.
     */
    private static boolean ready;

    public static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        try (Connection conn = DSUtils.getDSGCDBConnect(); Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:db/data.sql'");
        }
        // The flag is set only after both scripts succeed. A failed init lets the next call run
        // schema.sql again from the start.
        ready = true;
    }

    /** Runs an update with bound values and returns the row count. */
    public static int update(String sql, Object... args) throws Exception {
        try (Connection conn = DSUtils.getDSGCDBConnect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // Values bind to the ? markers in order; JDBC indexes start at 1.
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** Runs a query with bound values and returns its rows, column names upper case. */
    public static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = DSUtils.getDSGCDBConnect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        // Keys use the column label upper-cased, so "select x as foo" gives the
                        // key FOO. If two labels are equal, the later value replaces the earlier
                        // one under the same key.
                        row.put(rs.getMetaData().getColumnLabel(c).toUpperCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
