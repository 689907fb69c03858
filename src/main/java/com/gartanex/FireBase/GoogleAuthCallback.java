package com.gartanex.FireBase;

/**
 * Google 登录与文档同步过程的阶段回调。
 */
public interface GoogleAuthCallback {
    /** 开始进行绑定流程。 */
    void onBindStart();

    /**
     * 存档可用。
     *
     * @param firstTime true 表示本地已有缓存存档；false 表示刚从服务器下载到云端存档
     */
    void onDocumentExists(boolean firstTime);

    /** 文档不存在或内容缺失（服务器无存档）。 */
    void onNoDocument();

    /** 绑定失败（无 UID / 下载超时 / 下载失败）。 */
    void onBindFail(String reason);

    /**
     * Receives a short reason code from the credential or Firebase step, such as
     * "GET_CREDENTIAL_ERROR" or "FIREBASE_AUTH_FAILED".
     */
    void onSignInFail(String reason);
}
