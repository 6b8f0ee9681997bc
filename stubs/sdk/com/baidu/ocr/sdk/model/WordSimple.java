// Stand-in for the OCR SDK's recognised word (com.baidu.ocr.sdk.model), which no registry serves.
// Instead: one line of text that tesseract read.
package com.baidu.ocr.sdk.model;

public class WordSimple {
    private final String words;

    public WordSimple(String words) {
        this.words = words;
    }

    public String getWords() {
        return words;
    }
}
