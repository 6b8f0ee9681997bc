// Stand-in for the OCR SDK's result listener (com.baidu.ocr.sdk), which no registry serves.
// Instead: the two answers OCR gives from its worker thread.
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
