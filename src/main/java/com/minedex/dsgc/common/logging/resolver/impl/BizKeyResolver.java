/*
 * Extracts configured business-key values from a logged request or response payload, stores them
 * as rows through BizEntity, then deletes the finished job. startResolver reads the service's
 * column mapping from the config cache and gets the payload through getPayload. For some store
 * types that payload comes from the database first, and otherwise from a dated file via
 * getPayloadFromFile; it is then decompressed and converted from JSON to XML where needed. The XML
 * is walked with XPath on local names, and getSameStr finds the element shared by the two key
 * paths so each matching record yields its own rows. The BizKeyJobEntity given to the constructor
 * is the only shared state and must be non-null before startResolver runs.
 */
package com.minedex.dsgc.common.logging.resolver.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.logging.entitys.BizEntity;
import com.minedex.dsgc.common.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.common.logging.utils.XmlExercise;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class BizKeyResolver {

    /**
     * Job being processed; it supplies the service number, track id, job id, payload id, flags and
     * creation date that every method reads.
     */
    private BizKeyJobEntity bkj = null;

    public static void main(String[] args) {
        BizKeyResolver bizKeyResolver =new BizKeyResolver(null);
        bizKeyResolver.startResolver(null);
    }

    public BizKeyResolver(BizKeyJobEntity bkj) {
        this.bkj = bkj;
    }

    // 获取业务关键字配置并解析报文
    public RtnMsgBean startResolver(Connection conn) {
        // The bean is marked successful only after every row is inserted and the job is deleted;
        // any exception skips the delete and puts the exception detail in the message.
        RtnMsgBean rmb = new RtnMsgBean();
        try {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // One config row per key column for this service; each row pairs a BUS_COL_NAME slot
            // such as COL1 with the SRC_COL_NAME element name to look for.
            List<Map<String, String>> bizKeyList = ConfigCacheStore.getInstance().getConfigRowListValue("LOG_SOA_BIZMAP_CFG", "BUS_SERV_NO", bkj.getServNo());

            if (bizKeyList != null && bizKeyList.size() > 0) {
                Map<String, String> bizMap = new HashMap<String, String>();
                // Declared outside the loop, so a row lacking either key reuses the value left by
                // the previous row.
                String colName = null;
                String colPath = null;
                for (int i = 0; i < bizKeyList.size(); i++) {
                    Map<String, String> map = bizKeyList.get(i);
                    for (String key : map.keySet()) {
                        String value = map.get(key).toString();
                        if ("SRC_COL_NAME".equals(key)) {
                            colName = value;
                        }
                        if ("BUS_COL_NAME".equals(key)) {
                            colPath = value;
                        }
                    }
                    // Keyed by slot, so bizMap.get("COL6") gives an element local name, and a
                    // repeated slot keeps the last row's name. Example: rows
                    // (SRC_COL_NAME=TranCode, BUS_COL_NAME=COL1) and (AcctNo, COL6) give
                    // {COL1=TranCode, COL6=AcctNo}.
                    bizMap.put(colPath, colName);
                }

                String body = getPayload(bkj, conn);

                // Only text containing '<' is parsed; a null, empty or non-XML payload inserts
                // nothing but still lets the job be deleted below.
                if (body != null && body.contains("<")) {
                    InputStream is = new ByteArrayInputStream(body.getBytes());
                    Document document = reader.read(is);
                    // COL1 to COL5 are read around the COL1 element and COL6 to COL10 around the
                    // COL6 element; which of the three insert paths runs depends on whether COL1
                    // is configured and whether both elements are found.
                    if (bizMap.containsKey("COL1")) {

                        // 获取同一条报文数据
                        List<Node> headerlList = document.selectNodes("//*[local-name()='" + bizMap.get("COL1") + "']");
                        String headerPath = null;

                        // Only the first match of each name is used to find where the two elements
                        // meet; the loops below then use every match.
                        List<Node> bodyList = document.selectNodes("//*[local-name()='" + bizMap.get("COL6") + "']");
                        String bodyPath = null;
                        if (headerlList != null && headerlList.size() > 0) {
                            headerPath = headerlList.get(0).getPath();
                        }
                        if (bodyList != null && bodyList.size() > 0) {
                            bodyPath = bodyList.get(0).getPath();
                        }

                        if (headerPath != null && bodyPath != null) {
                            // getSameStr returns the last path segment both paths share, so this
                            // selects every element of that name anywhere in the document.
                            // Example: /Envelope/Body/Req/Head/TranCode and
                            // /Envelope/Body/Req/List/Item/AcctNo give "//Req".
                            String sameStrPath = "//" + getSameStr(headerPath, bodyPath);

                            List<Node> headerList = document.selectNodes(sameStrPath);
                            for (Node node : headerList) {

                                // An expression starting with ".//" searches only below node, so
                                // each header node yields its own body matches.
                                List<Node> bodylist = node.selectNodes(".//*[local-name()='" + bizMap.get("COL6") + "']");
                                for (Node bodyNode : bodylist) {
                                    BizEntity bizEntity = new BizEntity();
                                    bizEntity.setServNo(bkj.getServNo());
                                    bizEntity.setTrackId(bkj.getTrackId());
                                    // COL1 comes from the first matching descendant of this
                                    // record, so every COL6 item in one record gets the same COL1
                                    // to COL5 values; COL2 to COL5 are direct children of COL1's
                                    // parent, looked up by name.
                                    Element headerNode = (Element) node.selectSingleNode(".//*[local-name()='" + bizMap.get("COL1") + "']");
                                    bizEntity.setCol1(node.selectSingleNode(".//*[local-name()='" + bizMap.get("COL1") + "']").getText());
                                    // A failed COL2 to COL5 lookup is only printed, so the row is
                                    // still inserted with those columns unset; a missing COL7 to
                                    // COL10 child instead throws out to the outer catch and ends
                                    // the whole job.
                                    try {
                                        if (bizMap.containsKey("COL2")) {
                                            bizEntity.setCol2(headerNode.getParent().element(bizMap.get("COL2")).getText());
                                        }
                                        if (bizMap.containsKey("COL3")) {
                                            bizEntity.setCol3(headerNode.getParent().element(bizMap.get("COL3")).getText());
                                        }
                                        if (bizMap.containsKey("COL4")) {
                                            bizEntity.setCol4(headerNode.getParent().element(bizMap.get("COL4")).getText());
                                        }
                                        if (bizMap.containsKey("COL5")) {
                                            bizEntity.setCol5(headerNode.getParent().element(bizMap.get("COL5")).getText());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // COL6 is the item's own text, and COL7 to COL10 are read from
                                    // its siblings under the same parent.
                                    bizEntity.setCol6(bodyNode.getText());
                                    if (bizMap.containsKey("COL7")) {
                                        bizEntity.setCol7(bodyNode.getParent().element(bizMap.get("COL7")).getText());
                                    }
                                    if (bizMap.containsKey("COL8")) {
                                        bizEntity.setCol8(bodyNode.getParent().element(bizMap.get("COL8")).getText());
                                    }
                                    if (bizMap.containsKey("COL9")) {
                                        bizEntity.setCol9(bodyNode.getParent().element(bizMap.get("COL9")).getText());
                                    }
                                    if (bizMap.containsKey("COL10")) {
                                        bizEntity.setCol10(bodyNode.getParent().element(bizMap.get("COL10")).getText());
                                    }
                                    // Inserts one row per COL6 element found under each shared
                                    // ancestor element.
                                    bizEntity.insertBizInfo(bizEntity, conn);
                                }
                            }
                        } else {
                            // Used when either element was not found: one row per COL1 element
                            // with COL1 to COL5 only; if no COL1 element exists, nothing is
                            // inserted.
                            for (Node node : headerlList) {
                                BizEntity bizEntity = new BizEntity();
                                bizEntity.setServNo(bkj.getServNo());
                                bizEntity.setTrackId(bkj.getTrackId());
                                bizEntity.setCol1(node.getText());
                                if (bizMap.containsKey("COL2")) {
                                    bizEntity.setCol2(node.getParent().element(bizMap.get("COL2")).getText());
                                }
                                if (bizMap.containsKey("COL3")) {
                                    bizEntity.setCol3(node.getParent().element(bizMap.get("COL3")).getText());
                                }
                                if (bizMap.containsKey("COL4")) {
                                    bizEntity.setCol4(node.getParent().element(bizMap.get("COL4")).getText());
                                }
                                if (bizMap.containsKey("COL5")) {
                                    bizEntity.setCol5(node.getParent().element(bizMap.get("COL5")).getText());
                                }
                                bizEntity.insertBizInfo(bizEntity, conn);
                            }

                        }


                    } else {
                        // Without a COL1 mapping, each COL6 element becomes its own row holding
                        // COL6 to COL10 only.
                        List<Node> list = document.selectNodes("//*[local-name()='" + bizMap.get("COL6") + "']");
                        if (list != null && list.size() > 0) {
                            for (Node node : list) {
                                BizEntity bizEntity = new BizEntity();

                                bizEntity.setServNo(bkj.getServNo());
                                bizEntity.setTrackId(bkj.getTrackId());
                                bizEntity.setCol6(node.getText());
                                if (bizMap.containsKey("COL7")) {
                                    bizEntity.setCol7(node.getParent().element(bizMap.get("COL7")).getText());
                                }
                                if (bizMap.containsKey("COL8")) {
                                    bizEntity.setCol8(node.getParent().element(bizMap.get("COL8")).getText());
                                }
                                if (bizMap.containsKey("COL9")) {
                                    bizEntity.setCol9(node.getParent().element(bizMap.get("COL9")).getText());
                                }
                                if (bizMap.containsKey("COL10")) {
                                    bizEntity.setCol10(node.getParent().element(bizMap.get("COL10")).getText());
                                }
                                bizEntity.insertBizInfo(bizEntity, conn);
                            }

                        }
                    }
                }
            }
            // Also reached when no config rows exist or the payload has no XML, so the job is
            // removed whether or not any row was inserted.
            BizKeyJobEntity.deleteBizKeyJob(conn, bkj.getJobId());
            rmb.setRtnCodeSuccess();
            rmb.setRtnMsg("处理业务关键字解析成功！");
        } catch (Exception e) {
            e.printStackTrace();
            // The return code is not set to success here, and the job stays in place because the
            // delete above was skipped.
            rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
        }
        return rmb;

    }


    /**
     * Returns the payload as XML text or null. The source choice reads the field this.bkj, while
     * decompression and type conversion read the parameter; startResolver passes the field, so
     * both agree.
     */
    public String getPayload(BizKeyJobEntity bkj, Connection conn) {

        String rtnMsg = null;

        // REQ selects the request payload, and any other flag selects the response payload.
        if ("REQ".equals(this.bkj.getPlFlag())) {
            // For the BOTH, DB and NON store types the database is queried by track id first, and
            // the dated file is the fallback when that returns null; any other store type reads
            // only the file.
            if ("BOTH".equals(this.bkj.getStoreType()) || "DB".equals(this.bkj.getStoreType())||"NON".equals(this.bkj.getStoreType())) {
                rtnMsg = new BizEntity().getPayloadByFlag("REQ", this.bkj.getTrackId(), conn);
                if (rtnMsg == null) {
                    rtnMsg = getPayloadFromFile();
                }
            } else {
                rtnMsg = getPayloadFromFile();
            }
        } else {
            if ("BOTH".equals(this.bkj.getStoreType()) || "DB".equals(this.bkj.getStoreType())||"NON".equals(this.bkj.getStoreType())) {
                rtnMsg = new BizEntity().getPayloadByFlag("RES", this.bkj.getTrackId(), conn);
                if (rtnMsg == null) {
                    rtnMsg = getPayloadFromFile();
                }
            } else {
                rtnMsg = getPayloadFromFile();
            }
        }


        // 内容已压缩时需要解压
        if ("1".equals(bkj.getIsCompress())) {
            rtnMsg = MsgCompressUtil.deCompress(rtnMsg);
        }
        // 判断消息类型,将json转为xml
        if (rtnMsg == null || rtnMsg.length() <= 0) {
            rtnMsg = null;
        } else {
            if ("JSON".equals(bkj.getPlDataType())) {
                rtnMsg = XmlExercise.json2xmlNotRoot(rtnMsg);
            }
        }
        return rtnMsg;
    }

    //获取两个字符串相同的部分
    public String getSameStr(String str1, String str2) {

        // Returns only the last leading segment the two slash paths share, not the whole prefix,
        // and null when even the first segment differs.
        String max = null;
        String min = null;

        if (str1.length() > str2.length()) {
            max = str1;
            min = str2;
        } else {
            max = str2;
            min = str1;
        }

        // Splitting a path that starts with '/' gives an empty first element, which is why the
        // loop starts at index 1. Example: Envelope, Body and Req match, then List against Head
        // stops the loop, leaving Req.
        String[] strArray1 = max.split("/");
        String[] strArray2 = min.split("/");
        String rtnMsg = null;
        for (int i = 1; i < strArray1.length; i++) {
            if (strArray1[i].equals(strArray2[i])) {
                rtnMsg = strArray1[i];
            } else {
                break;
            }
        }

        return rtnMsg;
    }


    public  String getPayloadFromFile(){

        String rtnMsg = null;

        // The file lives at base/yyyyMM/dd/servNo/plId, with both date parts taken from the job's
        // creation date.
        DateFormat format1 = new SimpleDateFormat("yyyyMM");
         DateFormat format2 = new SimpleDateFormat("dd");
        Date date = bkj.getCreationDate();
        String fileAbsolutePath=DFileUtils.getSaveFileBasicPath()+ File.separator+format1.format(date)
                +File.separator+format2.format(date)+File.separator+bkj.getServNo()+File.separator+bkj.getPlId();
        File file =new File(fileAbsolutePath);

        try {
            FileReader reader = new FileReader(file);
            BufferedReader bReader = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String s = "";
            while ((s = bReader.readLine()) != null) {
                // Every line gets a trailing newline, including the last one, so the result can
                // end with one even when the file does not.
                sb.append(s + "\n");
            }
            bReader.close();
            rtnMsg = sb.toString();
        }catch (Exception e){

        }

        return rtnMsg;
    }

}
