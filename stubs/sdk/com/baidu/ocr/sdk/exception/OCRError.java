// Stand-in for the OCR SDK's error (com.baidu.ocr.sdk.exception), which no registry serves.
// Instead: an exception with a code and the message of what failed running tesseract.
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    private final int errorCode;

    public OCRError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
