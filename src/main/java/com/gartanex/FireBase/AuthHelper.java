/*
 * Bridges Firebase Authentication state to Unity and decides when this device may go online for a
 * signed-in account. Static fields hold the shared state: mAuth, which onCreate sets and
 * GetShowName reads, and a lazily created OnlineStatusService that every online path reuses. For a
 * non-anonymous user, CheckLogin leads to StartCheckOnLine, which either goes online at once or
 * downloads the remote document so Unity can compare saves. Unity then ends that conflict with
 * ConflictCompleteFormUnity. Google account binding runs through SignInGoogleToBind and ends in
 * BindFinish or CancelBind.
 */
package com.gartanex.FireBase;

import android.content.Context;

import com.gartanex.JKSDK;
import com.gartanex.Utils.JKLogger;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.unity3d.player.UnityPlayer;

public class AuthHelper {

    public static FirebaseAuth mAuth;
    public static OnlineStatusService service;
    /**
     * A null or anonymous user reports 'UUID' and skips the online check; any other user reports
     * 'Firebase' and starts the check.
     */
    public static void CheckLogin(){
        if(!isAnonymous()){
            JKSDK.NoticeUnity("LoginStateFormJava", "Firebase");
            StartCheckOnLine();
        }else {
            JKSDK.NoticeUnity("LoginStateFormJava", "UUID");
        }
    }
    /**
     * Acts only when a service exists, its dataConnected flag is false and JKSDK reports the
     * device online; otherwise it does nothing.
     */
    public static void ResumeSetOnline(){
        if(service!=null){
            JKLogger.LogError("service.connected:"+service.dataConnected);
            if(!service.dataConnected){
                if(JKSDK.IsOnLine()) service.setOnline();

            }

        }
    }
    /**
     * The lockResolved call before the check and the unLockResolved call in onAllowed bracket the
     * decision; on denial the lock stays in place while the download runs. The service is created
     * once and re-initialised with the current uid on every call.
     */
    public static void StartCheckOnLine() {
        if (isAnonymous()) return;
        Context context=UnityPlayer.currentContext;
        if (service == null){
            service = new OnlineStatusService(context);
        }
        FireBaseUtils.lockResolved(context); //锁定在线状态
        String uid=getUid();
        service.Init(uid);
        service.checkLoginState(new OnlineStatusService.LoginCheckCallback() {
            @Override
            public void onAllowed() {
                JKLogger.Log("直接登入 不做服务器存档验证");
                service.setOnline();
                FireBaseUtils.unLockResolved(context); //解锁在线状态
                // cleanup runs before initialize on every path that goes online, here and in
                // BindFinish and ConflictCompleteFormUnity.
                FireStoreSaver.cleanup();
                FireStoreSaver.initialize();
                startKickListener();
            }
            @Override
            public void onDenied() {
                FireBaseUtils.lockResolved(context); //锁定在线状态
                DownLoadForCheck(context,uid);
                JKLogger.LogError("检测到账号在其他设备登入过  开始下载服务器上的存档 开始比较文档是否有差别");
            }
        });
    }

    /**
     * Only a successful download keeps the lock and hands the JSON to Unity. A missing document, a
     * failure or a timeout each release the lock and only log.
     */
    private static void DownLoadForCheck(Context context,String uid){
        FireStoreManager.StartDownLoadFireStoreForCheck(context, uid, new FireStoreManager.FirestoreDownloadCallback() {
            @Override
            public void onSuccess(String jsonData, String rawData) {
                FireBaseUtils.lockResolved(context); //锁定在线状态
                // Both the parsed JSON and the raw data are cached; only the JSON is sent to
                // Unity.
                FireBaseUtils.WriteCheckCacheData(jsonData,rawData);
                JKSDK.NoticeUnity("StartCheckDocFormJava",jsonData);
            }
            @Override
            public void onDocumentNotFound() {
                FireBaseUtils.unLockResolved(context); //解锁在线状态
                JKLogger.LogWarning("文档不存在或缺少字段 'd'");
            }
            @Override
            public void onFailure(Exception e) {
                FireBaseUtils.unLockResolved(context); //解锁在线状态
                JKLogger.LogError("下载失败",e);
            }
            @Override
            public void onTimeout() {
                FireBaseUtils.unLockResolved(context); //解锁在线状态
                JKLogger.LogWarning("下载超时");
            }
        });
    }
    /**
     * Must run before GetShowName, which reads mAuth. If a bind flag is still set at startup,
     * CancelBind clears it and also signs out of Google.
     */
    public static void onCreate() {
        mAuth = FirebaseAuth.getInstance();
        boolean inBind = FireBaseUtils.InBind(UnityPlayer.currentContext);
        if(inBind) CancelBind();

    }
    /**
     * Reads the current user directly from FirebaseAuth, so it works before onCreate; a missing
     * user counts as anonymous.
     */
    public static boolean isAnonymous() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null || user.isAnonymous();
    }
    /**
     * Returns an empty string when nobody is signed in.
     */
    public static String getUid() {
        FirebaseUser user=FirebaseAuth.getInstance().getCurrentUser();
        if(user!=null){
            return user.getUid();
        }
        return "";
    }
    /**
     * Prefers a non-empty display name, then a non-empty email, and otherwise returns an empty
     * string. For example, a user with no display name but an email gets the email.
     */
    public static String GetShowName(){
        FirebaseUser user=mAuth.getCurrentUser();
        if (user == null) return "";
        // 如果是通过邮箱,手机 登录的，getDisplayName() 可能为 null
        String displayName = user.getDisplayName();
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        // 尝试邮箱
        String email = user.getEmail();
        if (email != null && !email.isEmpty()) {
            return email;
        }

        return "";
    }

    /**
     * Does not notify Unity itself, so every caller that needs a status sends its own.
     */
    public static void CancelBind() {
        JKLogger.LogWarning("取消绑定");
        Context context = UnityPlayer.currentContext;
        FireBaseUtils.StopBind(context);  // 清除绑定标记
        GoogleSignIn.SignOut();         // 退出 Google 登录
    }
    public static boolean InBind(){
        return FireBaseUtils.InBind(UnityPlayer.currentContext);
    }
    /**
     * Registers the callbacks before starting sign-in, so each outcome maps to a
     * LoginStateFormJava status. BIND_FAIL or SIGN_IN_FAIL follow a cancelled bind,
     * BIND_DOC_EXISTS means a remote save exists, and BIND_GOOGLE means none does.
     */
    public static void SignInGoogleToBind() {
        GoogleSignIn.setCallback(new GoogleAuthCallback() {
            @Override
            public void onBindStart() {
                FireBaseUtils.StartBind(UnityPlayer.currentContext);
                JKLogger.Log("绑定流程开始");
            }
            @Override
            public void onBindFail(String reason) {
                JKLogger.LogWarning("绑定失败: " + reason);
                CancelBind();
                JKSDK.NoticeUnity("LoginStateFormJava","BIND_FAIL");
            }
            @Override
            public void onSignInFail(String reason) {
                JKLogger.LogWarning("登录失败: " + reason);
                CancelBind();
                JKSDK.NoticeUnity("LoginStateFormJava","SIGN_IN_FAIL");
            }
            @Override
            public void onDocumentExists(boolean isForeignDoc) {
                JKLogger.Log("云端存档存在 "+isForeignDoc);
                JKSDK.NoticeUnity("LoginStateFormJava","BIND_DOC_EXISTS");
            }
            @Override
            public void onNoDocument() {
                JKLogger.Log("云端无存档");
                JKSDK.NoticeUnity("LoginStateFormJava","BIND_GOOGLE");
            }

        });
        GoogleSignIn.SignInGoogle(); // 启动 Google 登录流程
    }
    /**
     * Returns null for a missing, anonymous or empty-uid user, so a non-null result always has a
     * non-empty uid.
     */
    public static FirebaseUser getValidUser() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous() || user.getUid().isEmpty())
            return null;
        return user;
    }

    /**
     * Skipped when the device is offline or RemoteConfigHelper.dbTime() is false. Errors are only
     * logged, and Unity gets no event.
     */
    public static void getDBServerTime() {
        if (!JKSDK.IsOnLine()) return;
        if(!RemoteConfigHelper.dbTime()) return;
        // 使用ServerTimeService获取服务器时间
        ServerTimeService.getServerTime(new ServerTimeService.ServerTimeCallback() {
            @Override
            public void onTimeReceived(long timestamp) {
                JKLogger.LogError("DBServerTime: " + timestamp);
                JKSDK.NoticeUnity("SetServerTime", String.valueOf(timestamp));
            }

            @Override
            public void onError(DatabaseError error) {
                JKLogger.LogError("获取DBServerTime失败: " + error.getMessage());
            }
        });
    }
    /**
     * Unlike ConflictCompleteFormUnity, this has no anonymity check, and it also starts automatic
     * saving.
     */
    public static void BindFinish(String msg){
        JKLogger.LogWarning("绑定成功 "+msg);
        Context context=UnityPlayer.currentContext;
        FireBaseUtils.StopBind(context);  // 清除绑定标记
        FireBaseUtils.unLockResolved(context); //解锁在线状态
        FireStoreSaver.cleanup();
        FireStoreSaver.initialize();
        FireStoreSaver.StartFireStoreSave(); //自动存档
        if(service==null) service = new OnlineStatusService(context) ;
        String uid=getUid();
        service.Init(uid);
        service.setOnline();
        startKickListener();
    }
    /**
     * Returns at once for anonymous users. Otherwise it clears the bind flag, releases the lock,
     * resets the saver, marks the device online and then listens for kicks.
     */
    public static void ConflictCompleteFormUnity() {
        if (isAnonymous()) return;
        Context context = UnityPlayer.currentContext;
        FireBaseUtils.StopBind(context);
        FireBaseUtils.unLockResolved(context);
        FireStoreSaver.cleanup();
        FireStoreSaver.initialize();
        if (service == null) service = new OnlineStatusService(context);
        String uid = getUid();
        service.Init(uid);
        service.setOnline();
        startKickListener();
    }
    /**
     * Uses service, which every caller creates before calling this. Does nothing when
     * RemoteConfigHelper.Kick() is false; otherwise a kick is sent to Unity as AuthKick.
     */
    private static void startKickListener() {
        boolean enable=RemoteConfigHelper.Kick();
        JKLogger.LogError("startKickListener:"+enable);
        if (!enable) return;
        service.startKickListener(() -> {
            JKSDK.NoticeUnity("AuthKick","");
            JKLogger.LogError("你已在其他设备登录，本设备被迫下线");
        });
    }
}
