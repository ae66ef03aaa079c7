/*
 * Extracts business key values from one logged message and stores them as rows, driven by the
 * per-service column mapping in LOG_SOA_BIZMAP_CFG. startResolver builds a map from COL1…COL10 to
 * element names, then gets the payload through getPayload. getPayload uses the job's own payload
 * text, a database lookup, or a file from getPayloadFromFile, then decompresses it and converts
 * JSON to XML as needed. startResolver then parses the XML with external entities disabled, walks
 * the matching elements, and inserts one BizEntity per record. All methods read the same job held
 * in the bkj field, so a resolver instance serves exactly one job.
 */
package com.minedex.dsgc.logging.resolver.impl;

import com.minedex.dsgc.common.bean.RtnMsgBean;
import com.minedex.dsgc.common.cache.store.ConfigCacheStore;
import com.minedex.dsgc.common.utils.CommonUtils;
import com.minedex.dsgc.common.utils.DFileUtils;
import com.minedex.dsgc.common.utils.DomXmlUtils;
import com.minedex.dsgc.common.utils.MsgCompressUtil;
import com.minedex.dsgc.logging.entitys.BizEntity;
import com.minedex.dsgc.logging.entitys.BizKeyJobEntity;
import com.minedex.dsgc.logging.utils.XmlExercise;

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

/**
 * @className: BizKeyResolver
 */
public class BizKeyResolver {

	/**
	 * Job being resolved; supplies the service number, track id, store type, creation date,
	 * compression flag and any queued payload to every method here.
	 */
	private BizKeyJobEntity bkj = null;
	
	public BizKeyResolver(BizKeyJobEntity bkj) {
		this.bkj = bkj;
	}
	
	
	/**
	 * 按LOG_SOA_BIZMAP_CFG中该服务的配置（BUS_COL_NAME为COL1~COL10，SRC_COL_NAME为报文元素名）
	 * 解析报文并写入业务关键字；任务行的删除由调用方完成。出错时返回失败及异常信息。
	 */
	public RtnMsgBean startResolver(Connection conn) throws Exception{
		
		RtnMsgBean rmb = new RtnMsgBean();
		try {
			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also stops the parser from fetching an external DTD, so parsing never reaches
			// outside the payload text.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// A null or empty result skips all parsing, and the call still reports success.
			List<Map<String, String>> bizKeyList = ConfigCacheStore.getInstance().getConfigRowListValue("LOG_SOA_BIZMAP_CFG", "BUS_SERV_NO", bkj.getServNo());

			if (bizKeyList != null && bizKeyList.size() > 0) {
				Map<String, String> bizMap = new HashMap<String, String>();
				String colName = null;
				String colPath = null;
				// Each config row adds one mapping from BUS_COL_NAME to SRC_COL_NAME; e.g.
				// {BUS_COL_NAME=COL1, SRC_COL_NAME=orderNo} gives bizMap COL1→orderNo, and a later
				// row with the same COL name overwrites an earlier one.
				for (int i = 0; i < bizKeyList.size(); i++) {
					Map<String, String> map = bizKeyList.get(i);
					for (String key : map.keySet()) {
						// A null value in a config row throws here, and the whole call returns the
						// failure message.
						String value = map.get(key).toString();
						if ("SRC_COL_NAME".equals(key)) {
							colName = value;
						}
						if ("BUS_COL_NAME".equals(key)) {
							colPath = value;
						}
					}
					bizMap.put(colPath, colName);
				}

				String body = getPayload(bkj, conn);

				// Text without a '<' is not treated as XML and yields no rows, but the job still
				// counts as done.
				if (body != null && body.contains("<")) {
					// getBytes uses the platform default charset, so the payload's characters are
					// re-encoded that way before parsing.
					InputStream is = new ByteArrayInputStream(body.getBytes());
					Document document = reader.read(is);
					// With COL1 configured, header columns (COL1–COL5) and body columns
					// (COL6–COL10) are grouped per record; otherwise only body columns are
					// extracted.
					if (bizMap.containsKey("COL1")) {

						// 获取同一条报文数据
						List<Node> headerlList = document.selectNodes("//*[local-name()='" + bizMap.get("COL1") + "']");
						String headerPath = null;

						List<Node> bodyList = document.selectNodes("//*[local-name()='" + bizMap.get("COL6") + "']");
						String bodyPath = null;
						if (headerlList != null && headerlList.size() > 0) {
							headerPath = headerlList.get(0).getPath();
						}
						if (bodyList != null && bodyList.size() > 0) {
							bodyPath = bodyList.get(0).getPath();
						}

						// When both a header and a body element exist, their deepest shared
						// ancestor name defines one record; e.g. paths /Env/Body/Order/Head/No and
						// /Env/Body/Order/Items/Item/Sku give "//Order".
						if (headerPath != null && bodyPath != null) {
							String sameStrPath = "//" + getSameStr(headerPath, bodyPath);

							// Every element with that shared name anywhere in the document becomes
							// its own record group.
							List<Node> headerList = document.selectNodes(sameStrPath);
							for (Node node : headerList) {

								// An expression starting with ".//" searches only below node,
								// so each header node yields just its own body matches.
								List<Node> bodylist = node.selectNodes(".//*[local-name()='" + bizMap.get("COL6") + "']");
								// One row per body element in the group; the group's header values
								// are repeated on each row.
								for (Node bodyNode : bodylist) {
									BizEntity bizEntity = new BizEntity();
									bizEntity.setServNo(bkj.getServNo());
									bizEntity.setTrackId(bkj.getTrackId());
									// If a group has no COL1 element, headerNode is null and the
									// getText call below throws, ending the whole call with a
									// failure.
									Element headerNode = (Element) node.selectSingleNode(".//*[local-name()='" + bizMap.get("COL1") + "']");
									bizEntity.setCol1(node.selectSingleNode(".//*[local-name()='" + bizMap.get("COL1") + "']").getText());
									// COL2–COL5 are read as siblings of the header element. A
									// missing sibling throws, which is only printed, so the
									// remaining header columns are left unset but the row is still
									// inserted.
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
									bizEntity.setCol6(bodyNode.getText());
									// COL7–COL10 are siblings of the body element and sit outside
									// the inner try, so a missing one fails the whole call.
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
									bizEntity.insertBizInfo(bizEntity, conn);
								}
							}
						} else {
							// Without a body match to group by, each COL1 element yields a row
							// holding only header columns; an empty header list inserts nothing.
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
						// No COL1 mapping: one row per COL6 element, with COL7–COL10 taken from
						// its siblings.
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
			// Also reached when no config exists or the payload is null or contains no '<', so
			// those cases count as success.
			rmb.setRtnCodeSuccess();
			rmb.setRtnMsg("处理业务关键字解析成功！");
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception only the message is set, holding the stack trace text; the success
			// code is never set on this path.
			rmb.setRtnMsg(CommonUtils.getExceptionTrackDetailInfo(e));
		}
		return rmb;
	}
	
	/**
	 * Inserts one row carrying service number, track id and only the column named by key; keys
	 * other than COL1–COL5 leave every column empty.
	 */
	private void saveBiz(String key, String value, Connection conn){
		BizEntity bizEntity = new BizEntity();
		bizEntity.setServNo(bkj.getServNo());
		bizEntity.setTrackId(bkj.getTrackId());
		if("COL1".equals(key))
			bizEntity.setCol1(value);
		if("COL2".equals(key))
			bizEntity.setCol2(value);
		if("COL3".equals(key))
			bizEntity.setCol3(value);
		if("COL4".equals(key))
			bizEntity.setCol4(value);
		if("COL5".equals(key))
			bizEntity.setCol5(value);
		bizEntity.insertBizInfo(bizEntity, conn);
	}
	
	/**
	 * @Description： 获取任务对应的请求或响应报文Payload
	 */
	public String getPayload(BizKeyJobEntity bkj, Connection conn){
		String rtnMsg = null;
		// Reads the instance field, not the parameter, so the passed-in job only decides
		// compression and data type below.
		// 队列中的任务自带未压缩的报文，表中的任务按存储方式读取
		if (this.bkj.getPayload() != null){
			rtnMsg = this.bkj.getPayload();
		}else if ("REQ".equals(this.bkj.getPlFlag())){
			// Store types BOTH, DB and NON try the database first and fall back to the file; any
			// other type reads only the file.
			if ("BOTH".equals(this.bkj.getStoreType()) ||
					"DB".equals(this.bkj.getStoreType()) ||
					"NON".equals(this.bkj.getStoreType())){
				rtnMsg = new BizEntity().getPayloadByFlag("REQ", this.bkj.getTrackId(), conn);
				if (rtnMsg == null){
					rtnMsg = this.getPayloadFromFile();
				}
			}else{
				rtnMsg = this.getPayloadFromFile();
			}
		}else{
			if ("BOTH".equals(this.bkj.getStoreType()) ||
					"DB".equals(this.bkj.getStoreType()) ||
					"NON".equals(this.bkj.getStoreType())){
				rtnMsg = new BizEntity().getPayloadByFlag("RES", this.bkj.getTrackId(), conn);
				if (rtnMsg == null){
					rtnMsg = this.getPayloadFromFile();
				}
			}else{
				rtnMsg = this.getPayloadFromFile();
			}
		}
		// Decompression applies to text from the database or the file, never to a payload carried
		// in the job.
		if ("1".equals(bkj.getIsCompress()) && this.bkj.getPayload() == null){
			rtnMsg = MsgCompressUtil.deCompress(rtnMsg);
		}
		// An empty result is normalised to null so the caller skips parsing.
		if (rtnMsg != null && rtnMsg.length() > 0){
			// JSON payloads come wrapped in XML whose root text is the JSON; that text is
			// converted to XML without a root element before returning.
			if ("JSON".equals(bkj.getPlDataType())){
				Document doc = DomXmlUtils.parseToXML(rtnMsg);
				rtnMsg = doc.getRootElement().getText();
				rtnMsg = XmlExercise.json2xmlNotRoot(rtnMsg);
			}
		}else{
			rtnMsg = null;
		}
		return rtnMsg;
	}

	/**
	 * Returns the last leading path segment the two paths share; e.g. "/a/b/c" and "/a/b/d/e" give
	 * "b". It returns null if the first segments differ.
	 */
	public String getSameStr(String str1, String str2) {
		String max = null;
		String min = null;
		if (str1.length() > str2.length()) {
			max = str1;
			min = str2;
		} else {
			max = str2;
			min = str1;
		}

		String[] strArray1 = max.split("/");
		String[] strArray2 = min.split("/");
		String rtnMsg = null;
		// Index 0 is skipped because a path starting with '/' splits into an empty first segment.
		for (int i = 1; i< strArray1.length && i < strArray2.length; i++) {
			if (strArray1[i].equals(strArray2[i])) {
				rtnMsg = strArray1[i];
			} else {
				return rtnMsg;
			}
		}
		System.out.println(rtnMsg);
		return rtnMsg;
	}

	/**
	 * Path is base/yyyyMM/yyyyMMdd/servNo/plId as PayloadUtils writes it, e.g.
	 * base/202401/20240105/S001/id for a creation date of 5 January 2024.
	 */
	public String getPayloadFromFile(){
		String rtnMsg = null;
		DateFormat format1 = new SimpleDateFormat("yyyyMM");// 月
		DateFormat format2 = new SimpleDateFormat("yyyyMMdd");// 日
		Date date = bkj.getCreationDate();// 获取文件生成的日期
		String fileAbsolutePath = DFileUtils.getSaveFileBasicPath() +File.separator+  // 基础路径 + 文件分割符
				format1.format(date) +File.separator+ format2.format(date) +File.separator+ 
				bkj.getServNo() +File.separator+ bkj.getPlId();
		File file = new File(fileAbsolutePath);
		try{
			// Any read error, such as a missing file, is swallowed and null is returned, which
			// getPayload passes on as no payload.
			FileReader reader = new FileReader(file);
			BufferedReader bReader = new BufferedReader(reader);
			StringBuilder sb = new StringBuilder();
			String s = "";
			while ((s = bReader.readLine()) != null) {
				// readLine drops line endings, so each line gets "\n" and the result ends with a
				// newline even if the file did not.
				sb.append(s + "\n");
			}
			bReader.close();
			rtnMsg = sb.toString();
		}catch (Exception e){
		}
		return rtnMsg;
	}
	
	/**
	 * Manual check: decompresses an embedded sample and parses it. It converts the JSON text of
	 * the first element named before ':' and prints the text of the first element named after ':'.
	 */
	public static void main(String[] args)  {
		String rtnMsg = "eJx1kE9LAzEQxe/9FEvOtklFkQ1pDgUPFTyoIP7BQ8xO24XsZNmZlBbxu5ttt4sevAwzv5l5D56h6Nop4E4vY3Uo9k1A0me2EFvmVktJfguNo1le97tZ7Dayb2Q+ghBbkMJOisKg0m8vvEKGbu08rPARqI1IMAijWojUoaas72Ojq+hTA8g9OLrqdULPdX7RjZ8SHwIclbP2MlGNQPTsQgI5wNGqruzDq1JXN0b+ZqerO4pYOXb2/UvsPiGg0GKuVFmW17mKC+GIeZ/hrVLqUnx/GDm+nBTus7HbjLbDWFdn8MSOE9m5kUPXpyH/jcNOjPwTvP0BnCWA4A==";
		rtnMsg = MsgCompressUtil.deCompress(rtnMsg);
		System.out.println(rtnMsg);
		Document doc = DomXmlUtils.parseToXML(rtnMsg);
		doc.getRootElement();
		String biz = "Jsondata:vbeln";
		
		String[] split = biz.split(":");
		String biz1 = split[0];
		String biz2 = split[1];
		System.out.println(biz1+biz2 + biz1.contains(":"));
		List<Node> list = doc.selectNodes("//*[local-name()='"+biz1+"']");
		Node elementz = list.get(0);
		String rtnMsg1 = XmlExercise.json2xmlNotRoot(elementz.getText());
		Document document = DomXmlUtils.parseToXML(rtnMsg1);
		List<Node> list1 = document.selectNodes("//*[local-name()='"+biz2+"']");
		Node node = list1.get(0);
		System.out.println(node.getText());
	}

}
