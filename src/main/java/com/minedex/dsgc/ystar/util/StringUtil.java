/*
 * String helpers used by the resolver code. They cover entity unescaping, blank checks, popping
 * the last list element, regex group extraction and removal, and splitting a list of values into
 * comma-separated chunks sized from a target length.
 */
package com.minedex.dsgc.ystar.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil implements Serializable {


    /**
     * 替换转义字符
     */
    public static  String replaceSpecialSign(String str){
        // "&amp;" is replaced after the others, so "&amp;lt;" ends as "&lt;", not "<". "&nbsp;"
        // and "&#x0D;" are removed rather than converted.
        return str.replaceAll("&lt;","<")
                .replaceAll("&gt;",">")
                .replaceAll("&quot;","\"")
                .replaceAll("&nbsp;","")
                .replaceAll("&amp;","&")
                .replaceAll("&#x0D;","");


    }
    /**
     * 字符串为null或只含空白时返回true（同CommonUtil.isBlank）
     */
    public static boolean isBlack(String str){
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlack(String str){
        return !isBlack(str);
    }

    /**
     * Removes and returns the last element, changing the caller's list, so repeated calls consume
     * it from the end; returns null for a null or empty list.
     */
    public static String cutStrList(List<String> stringList){
        String str = null;
        if(stringList!=null && stringList.size()>0){
            int index = stringList.size()-1;
            str = stringList.get(index);
            stringList.remove(index);
        }
        return str;
    }


    /**
     * 根据正则sign提取每次匹配的所有分组，以逗号连接
     */
    public static List<String> getStrBySign(String body,String sign){
        Pattern p =Pattern.compile(sign);
        Matcher m=p.matcher(body);
        List<String> signList = new ArrayList<>();
        // Each match becomes one entry with its groups joined by commas. A null group appends the
        // text "null", and a pattern with no groups yields an empty string per match.
        while(m.find()){
            StringBuilder str = new StringBuilder();
            for(int i=1;i<=m.groupCount();i++){
                str.append(m.group(i)).append(",");
            }

            // Trims the one trailing comma added after the last group.
            if(str.toString().contains(",")){
                signList.add(str.substring(0,str.length()-1));
            }else{
                signList.add(str.toString());
            }
        }
        return signList;
    }

    public static String replaceStrBySign(String body,String sign){
        Pattern p =Pattern.compile(sign);
        Matcher m=p.matcher(body);
        // The matcher keeps scanning the original text while body is rewritten, and every literal
        // occurrence of each whole match is removed. The pattern needs at least one group, because
        // group(1) is read for each match.
        while(m.find()){
            m.group(1);
            body = body.replace(m.group(),"");
        }
        System.out.println("body->"+body);
        return body;
    }

    /**
     * 把字符串列表按length长度拆分为若干块，每块以逗号分隔
     */
    public static List<String> saveArrByConfirmLength(List<String> strList,int length){
        List<String> resList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for(String str : strList){
            sb.append(str);
            if(!str.endsWith(",")){
                sb.append(",");
            }
        }
        String str = sb.toString();
        // count is the number of chunks wanted, total length divided by length plus one, and index
        // is the number of values per chunk; length must be positive. For example, 10
        // five-character values join into 60 characters, so length 25 gives count 3 and index 3,
        // producing chunks of 3, 3, 3 and 1 values.
        int count = str.length()/length+1;

        String[] newArr = str.split(",");

        int index = Math.max(1, newArr.length/count);

        StringBuilder newSb=new StringBuilder();
        for(int i=0;i<newArr.length;i++){
            newSb.append(newArr[i]).append(",");
            if(i%index==index-1 || i==newArr.length-1){
                // Spaces are stripped and runs of commas are collapsed, so empty values vanish;
                // each chunk keeps a trailing comma.
                String newStr =newSb.toString().replaceAll(" ","");
                while(newStr.contains(",,")){
                    newStr = newStr.replaceAll(",,",",");
                }
                resList.add(newStr);

                newSb = new StringBuilder();
            }
        }


        return resList;
    }
    public static void main(String[] args) {
        String str = "<soap:Body xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "<ns1:CustomerDataUpdateResponse xmlns:ns1=\"weaver.workflow.webservices.mdg.mdgCustomerService\">\n" +
                "<ns1:out>{\"RESULT\":\"0\",\"MESSAGE\":\"数据写入成功\",\"data\":{\"ZRECSYS\":\"\",\"IFID\":\"\",\"KEYID\":\"\"}}</ns1:out>\n" +
                "</ns1:CustomerDataUpdateResponse>\n" +
                "</soap:Body>";
        // Extracts the Body tag groups from a sample SOAP 1.1 response; the returned list is
        // discarded.
        getStrBySign(str,"<(.*?):Body xmlns:(.*?)=\"http://schemas.xmlsoap.org/soap/envelope/\"(.*?)>");
    }
}
