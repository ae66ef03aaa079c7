/*
 * Plain mutable holder of a markdown message's title and body text.
 */
package com.minedex.dsgc.ystar.nty.bean;

/**
 * 钉钉 markdown 消息的标题与正文.
 */
public class Markdown {

    private String title;
    private String text;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
