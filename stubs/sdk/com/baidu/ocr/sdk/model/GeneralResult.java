// Stand-in for the OCR SDK's recognition result (com.baidu.ocr.sdk.model), which no registry serves.
// Instead: the lines tesseract read, in order, one WordSimple each.
package com.baidu.ocr.sdk.model;

import java.util.List;

public class GeneralResult {
    private final List<WordSimple> wordList;

    public GeneralResult(List<WordSimple> wordList) {
        this.wordList = wordList;
    }

    public List<WordSimple> getWordList() {
        return wordList;
    }
}
