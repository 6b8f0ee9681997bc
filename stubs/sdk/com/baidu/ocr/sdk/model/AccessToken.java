// Stand-in for the OCR SDK's access token (com.baidu.ocr.sdk.model), which no registry serves.
// Instead: an empty token; the local recogniser needs no sign-in.
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
