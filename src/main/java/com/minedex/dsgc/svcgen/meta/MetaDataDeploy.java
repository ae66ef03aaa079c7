/*
 * Copies service configuration rows from the current database into another environment's database.
 * For one service number, deployMetaItem reads the table list for "SERV_CFG_META" from the DSGC
 * database. For each table it reads the matching source rows, deletes the matching target rows,
 * and batch-inserts the source rows, all inside one uncommitted target transaction. The
 * time-window overload finds services changed in a window, groups them by environment, and calls
 * the list overload once per environment. initConnection must run before deployMetaItem, and each
 * public deployMetaData overload opens and closes all three connections itself.
 */
package com.minedex.dsgc.svcgen.meta;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.env.EnvInfoHelper;
import com.minedex.dsgc.common.logger.DSGCLogger;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.svcgen.utils.MetaDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetaDataDeploy {

  /**
   * Source connection for reading rows: the data source named by SOUR_CUST_STORE_DS, or the
   * default DSGC data source when that property is blank.
   */
  private Connection sourConn = null;

  /**
   * Target connection with autocommit off; it is the same object as sourConn when toEnvCode is the
   * current environment.
   */
  private Connection tarConn = null;

  /**
   * Target environment code, read by initConnection and deployMetaItem; the time-window overload
   * overwrites it for each environment it deploys.
   */
  private String toEnvCode = null;

  /**
   * Connection used only to look up which tables and where clauses belong to a metadata item.
   */
  private Connection dsgcConn = null;

  /**
   * Property key whose value names an alternate data source for the source rows.
   */
  private static final String SOUR_CUST_STORE_DS = "SOUR_CUST_STORE_DS";

  public MetaDataDeploy(String envCode) {
    this.toEnvCode = envCode;
  }

  public MetaDataDeploy() {

  }

  public static void main(String[] args) {
    Map<String, String> s = new HashMap<String, String>();
    s.put("servNo", "IAM-XYGIntegration-login");
    RtnMsgBean rmb = new MetaDataDeploy("DEV").deployMetaData(s);
    System.out.println(rmb.getRtnCode() + "  " + rmb.getRtnMsg());
  }

  /**
   * Returns success when no table is listed or nothing changed; otherwise it returns the result of
   * the last environment deployed.
   */
  public RtnMsgBean deployMetaData(long startTimeInMillis ,long endTimeInMillis) {
    //多扫描前10分钟的数据
    long startTimeInMillisDiff = startTimeInMillis - 10 * 60 * 1000L;

    RtnMsgBean rmb = RtnMsgBean.initSuccess();

    Connection conn = null;
    PreparedStatement servNoPs = null;
    ResultSet servNoRes = null;
    PreparedStatement envPs = null;
    ResultSet envRes = null;
    PreparedStatement getMetaPs = null;
    ResultSet getMetaRes = null;
    try {

      conn = DSUtils.getDSGCDBConnect();
      String sql = "";

      getMetaPs = MetaDBUtils.getSQLPreparedStatement(conn, 1);

      getMetaPs.setString(1, "SERV_CFG_META");
      getMetaRes = getMetaPs.executeQuery();
      int i = 0;
      // Each listed table adds one SELECT branch; for tables a and b the text becomes " SELECT
      // SERV_NO , LAST_UPDATE_DATE FROM A UNION ALL SELECT SERV_NO , LAST_UPDATE_DATE FROM B".
      while (getMetaRes.next()) {
        String tableName = getMetaRes.getString("TBL_NAME");
        if (i == 0) {
          sql = " SELECT SERV_NO , LAST_UPDATE_DATE FROM " + tableName.toUpperCase();
        } else {
          sql += " UNION ALL SELECT SERV_NO , LAST_UPDATE_DATE FROM " + tableName.toUpperCase();
        }
        i++;
      }

      // With no tables listed, no query runs and the initial success result is returned.
      if (i > 0) {
        // The set keeps one entry for a service that changed in several tables.
        Set<String> servNoSet = new HashSet();
        // The window is half-open and shifted back ten minutes, e.g. start 1,000,000 ms and end
        // 2,000,000 ms give [400,000, 2,000,000).
        sql = "SELECT T.SERV_NO FROM (" + sql + ") T WHERE T.LAST_UPDATE_DATE >= ? and T.LAST_UPDATE_DATE < ?";

        servNoPs = conn.prepareStatement(sql);
        servNoPs.setTimestamp(1, new Timestamp(startTimeInMillisDiff));
        servNoPs.setTimestamp(2, new Timestamp(endTimeInMillis));
        servNoRes = servNoPs.executeQuery();

        while (servNoRes.next()) {
          servNoSet.add(servNoRes.getString("SERV_NO"));
        }

        // 每个服务编号对应一个绑定参数
        String inStr = "";
        // Only the count of services matters here: three services give "?,?,?".
        int j = 0;
        if (!servNoSet.isEmpty()) {
          for (String sn : servNoSet) {
            if (j == 0) {
              inStr = "?";
            } else {
              inStr += ",?";
            }
            j++;
          }
        }


        // Selects bindings in environments other than the current one whose binding changed in the
        // window or whose service is in the changed set; the parenthesis opened before
        // E.LAST_UPDATE_DATE is closed by one of the two branches below.
        String envSql = "select U.SERV_NO,E.ENV_CODE from DSGC_SERVICES_URI U ,DSGC_URI_DPL_ENV E\n" +
                "where U.IB_URI = E.IB_URI\n" +
                "  and E.ENV_CODE <> ?\n" +
                "  and (E.LAST_UPDATE_DATE >= ? and E.LAST_UPDATE_DATE < ?";

        if (inStr != null && inStr.length() > 0) {
          envSql += (" or U.SERV_NO in (" + inStr);
          envSql += "))";
        } else {
          envSql = envSql + ")";
        }

        envPs = conn.prepareStatement(envSql);
        // Binding order follows the placeholders: environment code, the two timestamps, then
        // services from index 4, iterating the same unmodified set as the loop that counted them.
        envPs.setString(1, SystemEnvConstants.ENV_CODE);
        envPs.setTimestamp(2, new Timestamp(startTimeInMillisDiff));
        envPs.setTimestamp(3, new Timestamp(endTimeInMillis));
        if (inStr != null && inStr.length() > 0) {
          int paramIdx = 4;
          for (String sn : servNoSet) {
            envPs.setString(paramIdx++, sn);
          }
        }
        envRes = envPs.executeQuery();

        // Groups the service numbers by target environment so that each environment is deployed in
        // one transaction.
        Map<String, Set<String>> envMap = new HashMap<String, Set<String>>();
        while (envRes.next()) {
          String envCode = envRes.getString("ENV_CODE");
          Set<String> s = envMap.get(envCode);
          if (s == null) {
            s = new HashSet<String>();
            s.add(envRes.getString("SERV_NO"));
            envMap.put(envCode, s);
          } else {
            s.add(envRes.getString("SERV_NO"));
          }
        }


        if (!envMap.isEmpty()) {

          Iterator<String> keyIter = envMap.keySet().iterator();
          while (keyIter.hasNext()) {
            String keyEnvCode = keyIter.next();
            // Sets the shared field that the following deployMetaData call uses to pick the target
            // connection.
            toEnvCode = keyEnvCode;
            Set<String> snSet = envMap.get(keyEnvCode);
            List<Map<String, String>> paramMapList = new ArrayList<Map<String, String>>();
            for (String t : snSet) {
              System.out.println("=======同步服务资产信息=======>toEnvCode:" + toEnvCode + ",servNo=" + t);
              Map<String, String> m = new HashMap<String, String>();
              m.put("servNo", t);
              paramMapList.add(m);
            }

            //批量部署，出现报错，直接退出
            rmb = deployMetaData(paramMapList);
            if (rmb.getRtnCodeIsSuccess() == false) {
              break;
            }
          }

        }

      }

    } catch (Exception e) {
      e.printStackTrace();
      rmb.setRtnCodeFailed();
      rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
      return rmb;
    } finally {
      DSUtils.close(servNoRes);
      DSUtils.close(servNoPs);
      DSUtils.close(envRes);
      DSUtils.close(envPs);
      DSUtils.close(getMetaRes);
      DSUtils.close(getMetaPs);
      DSUtils.close(conn);
    }
    return rmb;
  }

  /**
   * All services share one connection set and one commit, so a failure on any service rolls back
   * the whole list in the target.
   */
  public RtnMsgBean deployMetaData(List<Map<String, String>> paramsMapList) {
    RtnMsgBean rmb = new RtnMsgBean();
    try {

      // 初始化连接
      initConnection();

      for (Map<String, String> paramsMap : paramsMapList) {
        // The service number is the only bind value, so each WHERE_CASE needs exactly one
        // placeholder.
        deployMetaItem("SERV_CFG_META", new String[]{paramsMap.get("servNo")});
      }

      // Only the target is committed; the source is only read.
      tarConn.commit();
      rmb.setRtnCodeSuccess();
      rmb.setRtnMsg("deploy  metadata to " + toEnvCode + " successed!");

    } catch (Exception e) {
      try {
        // If initConnection failed before tarConn was assigned, the rollback itself fails and is
        // only printed; the original error still goes into the result.
        tarConn.rollback();
      } catch (Exception s) {
        s.printStackTrace();
      }
      rmb.setRtnCodeFailed();
      rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
      DSGCLogger.error("DSGC_SVCGEN", e, "deployMetaData failed!");
      return rmb;
    } finally {
      DSUtils.close(sourConn);
      DSUtils.close(tarConn);
      DSUtils.close(dsgcConn);
    }
    return rmb;
  }

  /**
   * Same flow as the list overload, for a single service.
   */
  public RtnMsgBean deployMetaData(Map<String, String> paramsMap) {

    RtnMsgBean rmb = new RtnMsgBean();

    try {

      // 初始化连接
      initConnection();
      deployMetaItem("SERV_CFG_META", new String[]{paramsMap.get("servNo")});

      tarConn.commit();
      rmb.setRtnCodeSuccess();
      rmb.setRtnMsg("deploy  metadata to " + toEnvCode + " successed!");

    } catch (Exception e) {
      try {
        tarConn.rollback();
      } catch (Exception s) {
        s.printStackTrace();
      }
      rmb.setRtnCodeFailed();
      rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
      DSGCLogger.error("DSGC_SVCGEN", e, "deployMetaData failed!");
      return rmb;
    } finally {
      DSUtils.close(sourConn);
      DSUtils.close(tarConn);
      DSUtils.close(dsgcConn);
    }

    return rmb;
  }

  /**
   * Requires initConnection first; params are bound in order into both the source SELECT and the
   * target DELETE.
   */
  private void deployMetaItem(String metaItem, String[] params) throws Exception {

    PreparedStatement getMetaPs = null;
    ResultSet getMetaRes = null;

    PreparedStatement getSourPs = null;
    ResultSet getSourRes = null;

    PreparedStatement dplTarPs = null;
    PreparedStatement delTarPs = null;

    try {
      String curEnvCode = SystemEnvConstants.ENV_CODE;
      // When the target is the current environment or empty, no table is touched, yet the caller
      // still commits and reports success.
      if(curEnvCode!=null && !curEnvCode.equals(toEnvCode) && toEnvCode.length() > 0)
      {

      getMetaPs = MetaDBUtils.getSQLPreparedStatement(dsgcConn, 1);
      getMetaPs.setString(1, metaItem);
      getMetaRes = getMetaPs.executeQuery();
      while (getMetaRes.next()) {
        String tableName = getMetaRes.getString("TBL_NAME");
        String whereCase = getMetaRes.getString("WHERE_CASE");
        // WHERE_CASE is appended unchanged to both statements, so the rows deleted in the target
        // are the ones selected in the source.
        String getSourSql = "select * from " + tableName + " ";
        String delTarSql = "delete from " + tableName + " ";

        if (whereCase != null && whereCase.trim().length() > 0) {
          getSourSql += whereCase;
          delTarSql += whereCase;
        }

        getSourPs = sourConn.prepareStatement(getSourSql);
        delTarPs = tarConn.prepareStatement(delTarSql);

        for (int i = 0; i < params.length; i++) {
          getSourPs.setString(i + 1, params[i]);
          delTarPs.setString(i + 1, params[i]);
        }

        getSourRes = getSourPs.executeQuery();
        ResultSetMetaData meta = getSourRes.getMetaData();
        String insertSql = "insert into " + tableName;
        String colStr = "";
        String valStr = "";
        // The insert column list comes from the source result, e.g. columns A, B, C give "insert
        // into T(A,B,C) values(?,?,?)", so the target table needs those same column names.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          if (i == 1) {
            colStr += meta.getColumnName(i);
            valStr += "?";
          } else {
            colStr += ("," + meta.getColumnName(i));
            valStr += ",?";
          }
        }

        insertSql += ("(" + colStr + ") values(" + valStr + ")");
        dplTarPs = tarConn.prepareStatement(insertSql);


        while (getSourRes.next()) {
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            // 这里只处理数字类型、时间类型和字符类型
            if ("NUMBER".equals(meta.getColumnTypeName(i))) {
              // NUMBER values bind as BigDecimal, TIMESTAMP and DATE values as Timestamp, and
              // every other type as a string.
              dplTarPs.setObject(i, getSourRes.getBigDecimal(meta.getColumnName(i)), java.sql.Types.NUMERIC);
            } else if ("TIMESTAMP".equals(meta.getColumnTypeName(i)) || "DATE".equals(meta.getColumnTypeName(i))) {
              dplTarPs.setTimestamp(i, getSourRes.getTimestamp(meta.getColumnName(i)));
            } else {
              dplTarPs.setString(i, getSourRes.getString(meta.getColumnName(i)));
            }
          }
          dplTarPs.addBatch();
        }
        // The delete runs after the batch is built; with no source rows the target rows are still
        // deleted and an empty batch executes.
        delTarPs.executeUpdate();
        dplTarPs.executeBatch();
      }
    }
    } finally {
      DSUtils.close(getMetaRes);
      DSUtils.close(getMetaPs);
      DSUtils.close(getSourRes);
      DSUtils.close(getSourPs);
      DSUtils.close(delTarPs);
      DSUtils.close(dplTarPs);
    }
  }

  /**
   * Opens the DSGC, source and target connections; the target data source name comes from the
   * property "DSGC_" + toEnvCode + "_DS", e.g. "DSGC_DEV_DS" for DEV.
   */
  private void initConnection() throws Exception {

    // 初始化dsgc连接
    dsgcConn = DSUtils.getDSGCDBConnect();

    // 初始化当前环境连接
    String sourCustDSName = FndPropertiesHelper.getPropertyValue(SOUR_CUST_STORE_DS);
    if (sourCustDSName == null || sourCustDSName.trim().length() <= 0) {
      sourConn = DSUtils.getDSGCDBConnect();
    } else {
      sourConn = DSUtils.getDSGCDBConnect(sourCustDSName);
    }

    // 初始化目标环境连接
    if (EnvInfoHelper.isCurrentEnv(toEnvCode)) {
      tarConn = sourConn;
    } else {
      String jndiName = FndPropertiesHelper.getPropertyValue("DSGC_" + toEnvCode + "_DS");
      tarConn = DSUtils.getDSGCDBConnect(jndiName);
    }

    // Turning autocommit off lets the callers' commit or rollback cover every delete and insert of
    // the deployment.
    tarConn.setAutoCommit(false);
  }

}
