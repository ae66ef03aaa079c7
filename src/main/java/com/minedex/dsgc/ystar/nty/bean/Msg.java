package com.minedex.dsgc.ystar.nty.bean;

/**
 * 钉钉工作通知的 msg 对象；json-lib 经 getter 输出 msgtype 与 markdown.
 */
public class Msg {

    /**
     * The JSON key msgtype comes from the getter name getMsgtype. Renaming the getter renames the
     * key.
     */
    private String msgtype;
    private Markdown markdown;

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public Markdown getMarkdown() {
        return markdown;
    }

    public void setMarkdown(Markdown markdown) {
        this.markdown = markdown;
    }
}
