/*
 * Stores, reads, deletes and recompresses message payloads in a database table, in a dated file
 * tree, or in both, as chosen by a store type of "DB", "FILE" or "BOTH". getPayload, storePayload
 * and delPayload branch on that type. They call DB helpers, which fetch numbered statements from
 * PayloadDBUtils and bind a window around the log date, and file helpers, which resolve every path
 * through getPLFileStorePath. Compression flag "1" means the stored text went through
 * MsgCompressUtil.compress. Each DB helper opens its own connection when given null and closes
 * only a connection it opened itself.
 */
package com.minedex.dsgc.common.logging.utils;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;
import com.minedex.dsgc.common.utils.DSUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class PayloadUtils
{
    /**
     * Property key whose configured value is the root directory of the payload file tree.
     */
    private static final String KEY_LOG_PL_STORE_ROOT_DIR = "LOG_PL_STORE_ROOT_DIR";
    
    /**
     * 获取PL
     * @param conn
     * @param servNo
     * @param plId
     * @param plType
     * @param plStoreType
     * @param plCompress
     * @param logDate
     * @return
     * @throws Exception
     */
    public static String getPayload(Connection conn, String servNo, String plId, String plType, String plStoreType, String plCompress, Timestamp logDate)
        throws Exception
    {
        String payload  = null;
        // BOTH is read from the database copy only; any other store type, including null, leaves
        // payload null.
        if("DB".equals(plStoreType) || "BOTH".equals(plStoreType))
        {
            payload  = getPayloadFromDB(conn, plId, plType, logDate);
        }
        else if("FILE".equals(plStoreType))
        {
            payload = getPayloadFromFile(servNo, plId, logDate);
        }
        // Decompression applies to whichever source was read and is skipped when nothing was
        // found, so a missing payload returns null instead of failing.
        if(payload != null && "1".equals(plCompress))
        {
            payload = MsgCompressUtil.deCompress(payload);
        }
        
        return payload;
    }
    
    /**
     * Returns the id the payload was saved under: plId, or a fresh UUID when plId is blank, or
     * null when nothing was stored (null or "<xml-fragment/>" payload, a rejected file path, or an
     * unrecognised store type).
     */
    public static String storePayload(Connection conn, String servNo, String trackId, String plId, String payload,
                                      String plType, String plStoreType, String plCompress, Timestamp logDate)
        throws Exception
    {
        String saveedId = null;
        if("DB".equals(plStoreType))
        {
            if("1".equals(plCompress))
            {
                // With compression on, a null payload is skipped here; an uncompressed null
                // reaches the store helpers, which also return null through getToSaveId.
                if(payload != null)
                {
                    saveedId = storePLToDB(conn, trackId, plId, MsgCompressUtil.compress(payload), plType, logDate);
                }
            }
            else
            {
                saveedId = storePLToDB(conn, trackId, plId, payload, plType, logDate);
            }
        }
        else if("FILE".equals(plStoreType)) 
        {
            if("1".equals(plCompress))
            {
                if(payload != null)
                {
                    saveedId = storePLToFile(servNo, plId, MsgCompressUtil.compress(payload), logDate);
                }
            }
            else
            {
                saveedId = storePLToFile(servNo, plId, payload, logDate);
            }       
        }
        else if("BOTH".equals(plStoreType))
        {
            if("1".equals(plCompress))
            {
                if(payload != null)
                {
                    // Compressed once so the database row and the file hold the identical string.
                    String payloadCompress = MsgCompressUtil.compress(payload);
                    saveedId = storePLToDB(conn, trackId, plId, payloadCompress, plType, logDate);
                    // The file takes the database id; if the file path is rejected the result is
                    // null even though the row was inserted.
                    saveedId = storePLToFile(servNo, saveedId, payloadCompress, logDate);
                }
            }
            else
            {
                // The id returned by the insert, possibly a new UUID, names the file, so both
                // copies share one key.
                saveedId = storePLToDB(conn, trackId, plId, payload, plType, logDate);
                saveedId = storePLToFile(servNo, saveedId, payload, logDate);                
            }
        }
            
        return saveedId;            
    }
    
    /**
     * An unrecognised store type deletes nothing. For BOTH the file goes first, and because
     * delPLInFile swallows its errors, a failed file delete does not stop the row delete.
     */
    public static void delPayload(Connection conn, String servNo, String plId, String plType, String plStoreType, Timestamp logDate)
            throws Exception
        {
            String payload  = null;
            if("DB".equals(plStoreType) )
            {
                delPLInDB(conn, plId, plType, logDate);
            }
            else if("FILE".equals(plStoreType) )
            {
                delPLInFile(servNo, plId, logDate);
            }
            else if("BOTH".equals(plStoreType) )
            {
                delPLInFile(servNo, plId,logDate);
                delPLInDB(conn, plId, plType, logDate);
            }
            
        }
    
    /**
     * 更新数据库中PL的压缩方式
     * @param conn
     * @param plId
     * @param plType
     * @param oldLogCompress
     * @param newLogCompress
     * @param logDate
     * @throws Exception
     */
    public static void changePLCompressTypeInDB(Connection conn, String plId, String plType, String oldLogCompress, String newLogCompress, Timestamp logDate)
        throws Exception
    {
        // Only a real change between two non-null flags does any work; equal or null flags return
        // without opening a connection.
        if(oldLogCompress != null && newLogCompress != null && !oldLogCompress.equals(newLogCompress))
        {
            boolean connNewFlag = false;
            PreparedStatement updPs = null;
            try
            {
                //新建连接
                if(conn == null)
                {
                    conn = DSUtils.getDSGCDBConnect();
                    connNewFlag = true;
                }
                // conn is non-null by now, so getPayloadFromDB reuses it rather than opening a
                // second connection.
                String payload = getPayloadFromDB(conn, plId, plType, logDate);      
                if(payload != null)
                {
                    // Only the pairs 1 to 0 and 0 to 1 transform the text; any other pair of
                    // differing flags writes the payload back unchanged.
                    if("1".equals(oldLogCompress) && "0".equals(newLogCompress))
                    {
                        payload = MsgCompressUtil.deCompress(payload);
                    }
                    else if("0".equals(oldLogCompress) && "1".equals(newLogCompress))
                    {
                        payload = MsgCompressUtil.compress(payload);
                    }
                    // Statement code 7 serves BP and 8 serves HP; any other type leaves updPs null
                    // and nothing is written.
                    if("BP".equals(plType))
                    {
                        updPs = PayloadDBUtils.getSQLPreparedStatement(conn, 7);
                    }
                    else if("HP".equals(plType))
                    {
                        updPs = PayloadDBUtils.getSQLPreparedStatement(conn, 8);
                    }
                    if(updPs != null)
                    {
                      // 259200000 ms is 3 × 24 × 3600 × 1000; a null logDate centres the window on
                      // the current time instead.
                      long logTimeInMills = System.currentTimeMillis();
                      if(logDate != null)
                        logTimeInMills = logDate.getTime();
                      // 按日志时间前后三天限定分区范围
                      Timestamp partionBeginTime = new Timestamp(logTimeInMills-259200000L);
                      Timestamp partionEndTime = new Timestamp(logTimeInMills+259200000L);
                         
                        // Bind order: new text, window start, window end, then plId.
                        updPs.setString(1, payload);   
                        updPs.setTimestamp(2, partionBeginTime);
                        updPs.setTimestamp(3, partionEndTime);
                        
                        updPs.setString(4, plId);
                        updPs.executeUpdate();
                    }
                }
            }
            finally
            {
                DSUtils.close(updPs);
                // Only a connection opened in this method is closed; a caller's connection stays
                // open for the caller.
                if(connNewFlag) DSUtils.close(conn);
            }
        }
    }
    
    public static String getPayloadFromDB(Connection conn, String plId, String plType, Timestamp logDate)
        throws Exception
    {
        // A null or blank id returns null before any connection is opened.
        if(plId == null || plId.trim().length() <= 0)
            return null;
        
        PreparedStatement queryPs = null;
        ResultSet queryRes = null;
        boolean connNewFlag = false;
        try
        {
            //新建连接
            if(conn == null)
            {
                conn = DSUtils.getDSGCDBConnect();
                connNewFlag = true;
            }
            // Statement code 5 serves BP and 6 serves HP.
            if("BP".equals(plType))
            {
                queryPs = PayloadDBUtils.getSQLPreparedStatement(conn, 5);
            }
            else if("HP".equals(plType))
            {
                queryPs = PayloadDBUtils.getSQLPreparedStatement(conn, 6);
            }
            // An unrecognised type returns null; the finally block still closes a connection
            // opened above.
            if(queryPs == null)
                return null;
            
            long logTimeInMills = System.currentTimeMillis();
            if(logDate != null)
              logTimeInMills = logDate.getTime();
            Timestamp partionBeginTime = new Timestamp(logTimeInMills-259200000L);
            Timestamp partionEndTime = new Timestamp(logTimeInMills+259200000L);
               
            // Window bounds bind first and the id third; with log time T, only rows between T
            // minus 3 days and T plus 3 days are searched.
            queryPs.setTimestamp(1, partionBeginTime);
            queryPs.setTimestamp(2, partionEndTime);
            queryPs.setString(3, plId);
            queryRes = queryPs.executeQuery();
            // Only the first matching row is used, and its PL_CNT column is the payload text.
            if(queryRes.next())
            {
                return queryRes.getString("PL_CNT");
            }
            return null;
        }
        finally
        {
            DSUtils.close(queryRes);
            DSUtils.close(queryPs);
            if(connNewFlag) DSUtils.close(conn);
        }
    }
    
    public static String getPayloadFromFile(String servNo, String plId, Timestamp logDate)
        throws Exception
    {
        // A null path (null id, or an id that escapes the date folder) yields null; a path to a
        // missing file makes readFileToString throw rather than return null.
        String filePath =getPLFileStorePath(servNo, plId, logDate);
        if(filePath == null || filePath.trim().length() <= 0)
            return null;
        
        File plFile = new File(filePath);
        return FileUtils.readFileToString(plFile, Charset.forName("utf-8"));
    }
    
    public static void delPLInDB(Connection conn, String plId, String plType, Timestamp logDate)
            throws Exception
        {
        PreparedStatement delPs=null;
            boolean connNewFlag = false;
            try
            {
                // A blank id does nothing and opens no connection.
                if(plId != null && plId.trim().length()>0)
                {
                    //新建连接
                    if(conn == null)
                    {
                        conn = DSUtils.getDSGCDBConnect();
                        connNewFlag = true;
                    }
                    if("BP".equals(plType))
                    {
                        // Statement code 1 serves BP and 2 serves HP; any other type deletes
                        // nothing.
                        delPs = PayloadDBUtils.getSQLPreparedStatement(conn, 1);
                    }
                    else if("HP".equals(plType))
                    {
                        delPs = PayloadDBUtils.getSQLPreparedStatement(conn, 2);
                    }
                    if(delPs != null)
                    {
                      long logDateInMills = System.currentTimeMillis();
                      if(logDate != null)
                        logDateInMills = logDate.getTime();
                      Timestamp partionBeginTime = new Timestamp(logDateInMills-259200000L);
                      Timestamp partionEndTime = new Timestamp(logDateInMills+259200000L);
                         
                      // Same binding as the query: window start, window end, then the id.
                      delPs.setTimestamp(1, partionBeginTime);
                      delPs.setTimestamp(2, partionEndTime);
                        
                      delPs.setString(3, plId);
                      delPs.executeUpdate();
                    }
                }
            }
            finally
            {
                DSUtils.close(delPs);
                if(connNewFlag) DSUtils.close(conn);
            }
        }
    public static void delPLInFile(String servNo, String plId, Timestamp logDate)
    {
        try
        {
            // Errors from path resolution or deletion are printed and swallowed, so callers never
            // see a failed file delete.
            String path = getPLFileStorePath(servNo, plId, logDate);
            if(path != null)
            {
                File file = new File(path);
                if(file.exists())
                {
                    // The file is removed immediately.
                    FileUtils.forceDelete(file);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static String storePLToDB(Connection conn, String trackId, String plId, String payload, String plType, Timestamp logDate)
        throws Exception
    {
        // getToSaveId decides both the row key and whether to insert at all; null here skips the
        // database entirely.
        String saveedId = getToSaveId(plId, payload);
        if(saveedId != null) //判断消息体是否为空
        {
            PreparedStatement insertPs = null;
            boolean connNewFlag = false;
            try
            {
                //新建连接
                if(conn == null)
                {
                    conn = DSUtils.getDSGCDBConnect();
                    connNewFlag = true;
                }
                if("BP".equals(plType))
                {
                    // Code 3 serves BP and 4 serves HP; for any other type no row is inserted, yet
                    // the id is still returned.
                    insertPs = PayloadDBUtils.getSQLPreparedStatement(conn, 3);
                }
                else if("HP".equals(plType))
                {
                    insertPs = PayloadDBUtils.getSQLPreparedStatement(conn, 4);
                }
                if(insertPs != null)
                {
                    // Bind order: 1 key, 2 trackId, 3 text (empty string when null), 4 and 5 both
                    // the log date.
                    insertPs.setString(1, saveedId);
                    insertPs.setString(2, trackId);
                    if(payload != null)
                        insertPs.setString(3, payload);
                    else
                        insertPs.setString(3, "");
                    insertPs.setTimestamp(4, logDate);
                    insertPs.setTimestamp(5, logDate);
                    insertPs.executeUpdate();
                }
            }
            finally
            {
                DSUtils.close(insertPs);
                if(connNewFlag) DSUtils.close(conn);
            }
        }
        return saveedId;        
    }
    
    public static String storePLToFile(String servNo, String plId, String payload, Timestamp logDate)
        throws Exception
    {
        // The file is named by the resolved id, so a blank plId yields a file named by a fresh
        // UUID.
        String saveedId = getToSaveId(plId, payload);
        if(saveedId != null) //判断消息体是否为空
        {
            String fullPath = getPLFileStorePath(servNo, saveedId, logDate);
            if(fullPath == null)
            {
                // Null tells storePayload that no file was written.
                saveedId = null;
            }
            else
            {
                // Overwrites any existing file (append false) as UTF-8, matching the decoding in
                // getPayloadFromFile; commons-io creates missing parent folders.
                FileUtils.writeStringToFile(new File(fullPath),payload, Charset.forName("utf-8"), false);      
            }
        }
        return saveedId;        
    }
    
    /**
     * The payload check runs after the id step, so it overrides it. Example: plId "" with payload
     * "<a/>" gives a new UUID, while plId "p1" with a null payload gives null.
     */
    private static String getToSaveId(String plId, String payload)
    {
        String saveedId = plId;
        //plId为空，自己生成ID
        if(plId == null || plId.trim().length() == 0)
        {
            saveedId = UUID.randomUUID().toString();
        }
        if(payload == null || "<xml-fragment/>".equals(payload))
        {
            saveedId = null;
        }
        return saveedId;        
    }
    
    /**
     * Builds root/yyyyMM/yyyyMMdd/servNoDir/plId from the log date in the default time zone. The
     * month folder is the first six characters of the formatted day, so every day folder sits
     * under its month.
     */
    public static String getPLFileStorePath(String servNo, String plId, Timestamp logDate)
    {
        if(plId != null)
        {
            String servNoDir = servNo;
            //serv_no为“N/A”
            if("N/A".equals(servNo) || servNo == null || servNo.trim().length() == 0)
            {
                servNoDir = "non";
            }
            // A null logDate uses the current time, so a later lookup with a null date may resolve
            // to a different day folder.
            long logTimeInMillis = System.currentTimeMillis();
            if(logDate != null)
               logTimeInMillis = logDate.getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(logTimeInMillis);   
            String servFileTimeDate = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());  
            String servFileTimeMoth = servFileTimeDate.substring(0, 6);
            String rootDir = FndPropertiesHelper.getPropertyValue(KEY_LOG_PL_STORE_ROOT_DIR);
            File dateDir = new File (rootDir, servFileTimeMoth+File.separator +servFileTimeDate);
            File plFile = new File (rootDir, servFileTimeMoth+File.separator +servFileTimeDate+File.separator + servNoDir+File.separator+plId);
            // Rejects ids that normalise out of the day folder. Example: servNoDir "non" with plId
            // "../../a" normalises to root/yyyyMM/a, which lies outside root/yyyyMM/yyyyMMdd, so
            // the result is null.
            if(!isInsideDir(dateDir, plFile))
            {
                return null;
            }
            return plFile.getAbsolutePath();
        }
        return null;
    }    

    /**
     * Both paths are made absolute and normalised, so ".." parts are resolved. Path.startsWith
     * then compares whole name elements, so a sibling folder whose name merely begins with the
     * same characters is not inside, and the folder itself counts as outside.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }


    public static void main(String[] args) {
        String abc = null;
        try {
            abc = "women's我们women's我们women's我们women's我们women's我们\nwomen's我们women's我们women's我们\nwomen's我们women's我们women's我们";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
