// Stand-in for the QQ sign-in SDK's listener (com.tencent.tauth), which no registry serves.
// Instead: the answers Tencent.login gives (here always onError).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    default void onWarning(int code) {
    }
}
