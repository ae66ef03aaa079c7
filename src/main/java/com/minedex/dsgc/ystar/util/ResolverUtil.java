/*
 * Pulls information out of message bodies that may be SOAP XML, JSON text, or JSON wrapped in a
 * SOAP Body. getRootBody finds the opening and closing Body tags of a SOAP 1.1 or 1.2 envelope
 * through getRootBodyStr. That method matches the tags with a regex via StringUtil.getStrBySign
 * and rebuilds them from the captured prefix, alias and trailing attributes. resolverBody chooses
 * by flag between two helpers: specialResolver answers yes or no on whether the key appears
 * between delimiter characters, and preciseResolver collects the key's values from XML elements
 * and JSON pairs into one comma-joined string.
 */
package com.minedex.dsgc.ystar.util;

import com.minedex.dsgc.common.logger.DSGCLogger;

import java.util.List;

public class ResolverUtil {

    /**
     * 返回长度为2的数组，0左侧字符串，1右侧字符串
     */
    public static String[] getRootBody(String body){
        // The namespace is tested inside quotes, so only an attribute value triggers a match. The
        // first attempt requires a self-closing Body tag ending in "/>"; when that finds nothing,
        // the flag is dropped to match an ordinary ">". A body naming neither namespace, or whose
        // tag does not match, falls back to a SOAP 1.1 soapenv pair, so the result is never null.
        String[] resStrArr = null;
        if(body.contains("\"http://schemas.xmlsoap.org/soap/envelope/\"")){
            resStrArr = getRootBodyStr(body,"http://schemas.xmlsoap.org/soap/envelope/","/",false);
            if(resStrArr == null){
                resStrArr = getRootBodyStr(body,"http://schemas.xmlsoap.org/soap/envelope/","",false);
            }
        }else if(body.contains("\"http://www.w3.org/2003/05/soap-envelope\"")){
            resStrArr = getRootBodyStr(body,"http://www.w3.org/2003/05/soap-envelope","/",false);
            if(resStrArr == null){
                resStrArr = getRootBodyStr(body,"http://www.w3.org/2003/05/soap-envelope","",false);
            }
        }

        if(resStrArr == null){
            resStrArr = new String[]{"<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">","</soapenv:Body>"};
        }

        return resStrArr;
    }

    public static String[] getRootBodyStr(String body,String spaceStr,String flag,boolean removeFlag){
        // Builds the pattern <prefix:Body xmlns:alias="spaceStr" rest flag> and uses only the
        // first match. With removeFlag, the rebuilt tags are deleted from body and the remainder
        // is returned in slot 0, with slot 1 null. Otherwise slot 0 is the opening tag and slot 1
        // the closing tag. Returns null when nothing matches.
        String sign = "<(.*?):Body xmlns:(.*?)=\""+spaceStr+"\"(.*?)"+flag+">";
        List<String> signList = StringUtil.getStrBySign(body, sign);
        String rootLftBody = null;
        String rootRgtBody = null;
        if(signList != null && signList.size()>0){
            // getStrBySign joins the groups with commas, so arr[0] is the prefix, arr[1] the alias
            // and arr[2] the extra attributes. For example, <soap:Body xmlns:soap="…envelope/"
            // xmlns:xsd="…"> gives soap, soap and the xmlns:xsd text.
            String[] arr = signList.get(0).split(",");
            //第三个分组为空时split会丢弃它，此时arr只有2项
            String str = arr.length>=3?arr[2]:"";
            if(removeFlag){
                //清理掉root头内容
                String bodyStr = "<"+arr[0]+":Body xmlns:"+arr[1]+"=\""+spaceStr+"\""+str+flag+">";
                body = body.replace(bodyStr,"");
                body = body.replace("</"+arr[0]+":Body>","");
                rootLftBody = body;
            }else{
                // The flag is left out here, so a matched self-closing tag is returned as a plain
                // opening tag paired with a closing tag.
                rootLftBody = "<"+arr[0]+":Body xmlns:"+arr[1]+"=\""+spaceStr+"\""+str+">";
                rootRgtBody = "</"+arr[0]+":Body>";
            }
        }

        if(rootLftBody == null && rootRgtBody == null){
            return null;
        }

        return new String[]{rootLftBody,rootRgtBody};
    }
    /**
     * 模糊匹配
     */
    public static boolean specialResolver(String body,String key){
        // Tries every ordered pair of the ten delimiters around key, 100 substrings in all, and
        // returns true on the first one body contains. In the sample in main, deliveryNo matches
        // once the pair checked has a quote on both sides. A key embedded in a longer word only
        // counts when delimiters surround it.
        String[] specialSignArr  = new String[]{"," ,"\"","\\\"",":","{","}","[","]","<",">"};
        for(int i=0;i<specialSignArr.length;i++){
            String leftSign = specialSignArr[i];
            for(int j=0;j<specialSignArr.length;j++){
                StringBuilder sb = new StringBuilder(leftSign);
                sb.append(key).append(specialSignArr[j]);

                if(body.contains(sb.toString())){
                    DSGCLogger.info("DSGC_LOGGING", null, "模糊匹配成功："+specialSignArr[i]+key+specialSignArr[j]);
                    return true;
                }
            }
        }
        return false;
    }

    public static String preciseResolver(String body,String key){
        //<abc>3</abc> <ns:abcddd>dd</ns:abcddd> "abc":"2", "abc:["2"], "abc":[{}]
        int index =-1,index1=-1;
        String bd = body,res = "";
        int count = 0;
        if(body.contains("<"+key+">")){
            //获取<XXX>标签
            do{
                // A missing match ends the loop.
                if((index = bd.indexOf("<"+key+">")) <0){
                    break;
                }
                index1 = bd.indexOf("</"+key+">");
                String str = "";

                if(index1>index){
                    // Skips the opening tag, key.length()+2 characters, to take the element text;
                    // an element whose closing tag comes before its opening tag adds no value.
                    str = bd.substring(index+key.length()+2, index1);
                    res += str+",";
                }

                // Cuts past the closing tag, key.length()+3 characters, so the next iteration
                // searches only what follows.
                bd = bd.substring(index1+key.length()+3);
            }while(count<10|res.length()>0);
        }

        //获取<ns:XXX>标签
        if(body.contains(":"+key+">")){
            bd = body;
            count = 0;
            do{
                if((index = bd.indexOf(":"+key+">")) <=0){
                    break;
                }
                // Moves past the opening ":key>", so the next ":key>" found belongs to the closing
                // tag. The text up to it is cut at its last "<": for <ns:abc>dd</ns:abc> the text
                // "dd</ns" becomes "dd".
                bd = bd.substring(index+key.length()+2);
                index1 = bd.indexOf(":"+key+">");

                String str = "";
                if(index1>0){
                    str = bd.substring(0, index1);
                    str = str.substring(0,str.lastIndexOf("<"));
                    res += str+",";
                }

                // Skips the closing ":key>" as well, so each iteration consumes one opening and
                // closing pair.
                bd = bd.substring(index1+key.length()+2);
            }while(count<10|res.length()>0);
        }

        //获取\"key\":标签
        if(body.contains("\""+key+"\"")){
            bd = body;
            count = 0;
            do{
                if((index = bd.indexOf("\""+key+"\"")) <0){
                    break;
                }
                // Drops the quoted key, key.length()+2 characters, then everything up to and
                // including the next ":", leaving the value text at the front of bd.
                bd = bd.substring(index+key.length()+2);
                bd = bd.substring(bd.indexOf(":")+1);
                int idx1 = bd.indexOf("\"");
                int idx2 = bd.indexOf(",");
                int idx3 = bd.indexOf("}");
                // idx1 >= 0 only means some quote follows the colon; the next test decides whether
                // the value itself is quoted.
                if(idx1>=0){//是字符串
                    String s = "";
                    int index3 = 0;
                    // Quoted value, since no comma or brace comes before the first quote: the
                    // value runs from after that quote to the next one, e.g.
                    // "deliveryNo":"122011200015" gives 122011200015.
                    if((idx3 >idx1 || idx3 <0) && (idx2 >idx1 || idx2<0)){
                        s = bd.substring(idx1+1);
                        index3 = s.indexOf("\"");
                        bd = s.substring(index3+1);
                    }else{
                        // Unquoted value followed by a later quote: "receiveQty":1002,"sencod… has
                        // its comma before the next quote, so it is cut at that comma and gives
                        // 1002.
                        s = bd;
                        if(idx2 >0 && idx2 < idx3){
                            index3 = bd.indexOf(",");
                        }else{
                            index3 = bd.indexOf("}");
                        }
                        bd = bd.substring(index3+1);
                    }

                    s= s.substring(0, index3);
                    res += s+",";
                }else{//数字
                    // No quote anywhere after the colon, as for a final pair "n":5}, so the value
                    // ends at the comma or brace and is trimmed to 5.
                    String s = bd;
                    int index3 = 0;
                    if(idx2 >0 && idx2 < idx3){
                        index3 = bd.indexOf(",");
                    }else{
                        index3 = bd.indexOf("}");
                    }
                    bd = bd.substring(index3+1);
                    s= s.substring(0, index3).trim();
                    res += s+",";
                }
            }while(count<10|res.length()>0);
        }
        // Drops the single trailing comma left by the last appended value.
        if(res.contains(",")){
            res = res.substring(0,res.length()-1);
        }

        System.out.println("res->"+res);

        DSGCLogger.info("DSGC_LOGGING", null, "提取关键字["+key+"]："+res);
        return res;
    }

    /**
     * 提取交易单据号
     */
    public static String resolverBody(String body,String key,int flag){
        // Flag 0 returns "S" or "F" from specialResolver. Flags 1 and 2 return the extracted
        // values: all of them for 1, and only the text before the first comma for 2, so "A1,A2"
        // becomes "A1". Any other flag returns "S" unchanged.
        String res = "S";
        switch (flag){
            case 0:
                res = specialResolver(body,key)?"S":"F";
                break;
            case 1://批量
            case 2://只拿一条
                res = preciseResolver(body,key);

                if(flag == 2 && res.contains(",")){
                    res = res.substring(0,res.indexOf(","));
                }
                break;
        }
        return res;
    }

    public static void main(String[] args) {
        String str = "<soapenv:Body xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">{\"from\":\"ESB\",\"to\":\"SRM\",\"operate\":\"insert\",\"executor\":\"IntfSrmRecAndRetWebServiceImpl\",\"key\":\"\",\"paramMap\":{\"deliveryNo\":\"122011200015\",\"receiveNo\":\"DH2020112000023787\",\"goodsReturnNo\":\"DH2020112000023787\",\"companyCode\":\"ASD0109\",\"factoryCode\":\"ASD0109\",\"vendorCode\":\"V10201\",\"receiveDate\":\"2020-11-20\",\"aiFlag\":\"\",\"itemList\":[{\"deliveryItemNo\":\"1\",\"receiveItemNo\":\"1\",\"returnItemNo\":\"1\",\"orderNo\":\"CD202009122204\",\"itemNo\":\"290\",\"materialCode\":\"801001000048\",\"purchaseUnit\":\"EA\",\"receiveQty\":1002,\"sencodPurchaseUnit \":\"EA\",\"sencodReceiveQty\":1002},{\"deliveryItemNo\":\"2\",\"receiveItemNo\":\"2\",\"returnItemNo\":\"2\",\"orderNo\":\"CD202009122204\",\"itemNo\":\"840\",\"materialCode\":\"801001000642\",\"purchaseUnit\":\"EA\",\"receiveQty\":1000,\"sencodPurchaseUnit \":\"EA\",\"sencodReceiveQty\":1000},{\"deliveryItemNo\":\"3\",\"receiveItemNo\":\"3\",\"returnItemNo\":\"3\",\"orderNo\":\"CD202010192807\",\"itemNo\":\"350\",\"materialCode\":\"801001000642\",\"purchaseUnit\":\"EA\",\"receiveQty\":966,\"sencodPurchaseUnit \":\"EA\",\"sencodReceiveQty\":966}],\"billtype\":\"23\"}}</soapenv:Body>";


    // Runs specialResolver on a sample SOAP 1.1 body carrying JSON; the boolean result is
    // discarded and only the match log line shows.
    specialResolver(str,"deliveryNo");
    }
}
