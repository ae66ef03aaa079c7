/*
 * Saves the whole config cache map as one Java-serialized object and reads it back. The file is
 * named after SystemEnvConstants.SERVER_NAME with a ".data" suffix, inside DSGC_CACHE_STORE_DIR,
 * so each server keeps its own snapshot. ConfigCacheStore writes the snapshot after each full
 * database load and reads it when its first load fails. Both directions log and rethrow errors,
 * while the close helpers ignore them.
 */
package com.minedex.dsgc.common.cache.store;

import com.minedex.dsgc.common.cache.bean.ConfigBean;
import com.minedex.dsgc.common.cache.env.SystemEnvConstants;
import com.minedex.dsgc.common.logger.DSGCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ConfigCachePersistent {
    public static Map<String, ConfigBean> recoverFromFileStore() throws Exception{
        FileInputStream fi = null;
        ObjectInputStream oi = null;
        Map<String, ConfigBean> res = null;
        try{
            File cacheFile=getCacheStoreFile();
            // A missing file gives a null result, not an error.
            if(cacheFile.exists()){
                fi = new FileInputStream(cacheFile);
                oi = new ObjectInputStream(fi);
                Object cacheObj = oi.readObject();
                // The cast checks only that the object is a Map; key and value types are not
                // verified while reading.
                res = (Map<String, ConfigBean>)cacheObj;
            }
        }catch(Exception e){
            DSGCLogger.errorRecoveryCacheFromFile(e);
            throw e;
        }finally{
            close(oi);
            close(fi);
        }
        return res;
    }

    public static void backupInFileStore(Object cache) throws Exception{
        FileOutputStream fo = null;
        ObjectOutputStream oo = null;
        try{
            File cacheFile=getCacheStoreFile();
            if(!cacheFile.exists()){
                // FileUtils.writeStringToFile creates missing parent directories, which
                // FileOutputStream would not; the empty content is then overwritten by the
                // snapshot.
                FileUtils.writeStringToFile(cacheFile, "");
            }
            fo = new FileOutputStream(cacheFile);
            oo = new ObjectOutputStream(fo);
            oo.writeObject(cache);
        }catch(Exception e){
            e.printStackTrace();
            DSGCLogger.errorCacheFilePersistent(e);
            throw e;
        }finally{
            // The object stream is closed first, so its buffered data is flushed into the file
            // stream before that one closes.
            close(oo);
            close(fo);
        }
    }
    public static File getCacheStoreFile(){
        return new File(SystemEnvConstants.DSGC_CACHE_STORE_DIR, SystemEnvConstants.SERVER_NAME+".data");
    }

    public static void close(OutputStream os){
        try{
            if(os!=null){
                os.close();
                os = null;
            }
        }catch(Exception e){}
    }
    public static void close(InputStream is){
        try{
            if(is!=null){
                is.close();
                is = null;
            }
        }catch(Exception e){}
    }

    public static void main(String[] args) {
        try{
            // ENV_CODE is set before ConfigCacheStore is touched, since loading that class already
            // runs a full database load.
            SystemEnvConstants.ENV_CODE ="TST";

            ConfigCacheStore ccs =ConfigCacheStore.getInstance();
            ccs.refreshAllConfigCache("ALL");
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
