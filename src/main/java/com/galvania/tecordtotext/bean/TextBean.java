/*
 * Holds a recognised transcript as one joined string plus a list of timed sentences.
 * HttpHelper.saveResult fills it and then serialises it with GsonUtils.
 */
package com.galvania.tecordtotext.bean;

import java.util.List;

/**
 * 识别文本，以json保存在FileBean.data_text
 */
public class TextBean {
    /**
     * Holds all sentence texts joined with no separator; it can be filled while textLists is
     * empty.
     */
    private String text;
    /**
     * Null until set; saveResult sets an empty list when the reply has only whole-text results.
     */
    private List<TextList> textLists;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TextList> getTextLists() {
        return textLists;
    }

    public void setTextLists(List<TextList> textLists) {
        this.textLists = textLists;
    }

    /**
     * 一句话，时间为毫秒
     */
    public static class TextList {
        private long beginTime;
        private long endTime;
        private String res;
        /**
         * Starts false, and saveResult does not set it.
         */
        private boolean select = false;

        public long getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(long beginTime) {
            this.beginTime = beginTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public String getRes() {
            return res;
        }

        public void setRes(String res) {
            this.res = res;
        }

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }
}
