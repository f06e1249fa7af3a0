/*
 * Holds the process-wide state for one face liveness run and drives it. Callers construct it once
 * to store a Context, call verifyInit to load the models, merge the shared g_config and set the UI
 * locale, and then call startLivingDetect with a JSON token. That call opens InputUserInfoActivity
 * when g_config.mode is 1, otherwise FaceAuthActivity, and hands both the private wrapper
 * callback. The wrapper optionally uploads the verify message, attaches the recorded video,
 * forwards the result to the caller's callback and clears isRunning, which blocks a second run
 * from starting meanwhile.
 */
package com.valmeza.livingdetection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.activity.InputUserInfoActivity;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.bean.LDTToken;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.HTTPClient;
import com.valmeza.livingdetection.util.LogManager;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;
import com.ifaa.esfaceauth.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class EsLivingDetectionManager {
    private static LivingViewStyle livingViewStyleInstance;
    public static LivingViewStyle LivingViewStyleInstance(){
        if(livingViewStyleInstance == null){
            livingViewStyleInstance = new LivingViewStyle();
        }
        return livingViewStyleInstance;
    }

    /**
     * Empty until startLivingDetect accepts a token; it then holds the caller's whole raw token
     * string, not only the inner token field.
     */
    public static String _token = new String();
    public static Context context;

    /**
     * Default camera id, replaced only by the three-argument startLivingDetect.
     */
    public static String cameraID = "1";

    public static EsLivingDetectCallback __currentCallback;
    public static String __currentToken;

    /**
     * Mirrors g_config.navigate, copied again on every verifyInit.
     */
    public static boolean navigate;
    public static String __ossPolicy;

    public static boolean isRunning = false;//是否有用户正在进行活体检测

    public static int isExitButtonVisible = 0;//返回按键是否可见

    /**
     * Set by verifyInit and passed to FaceAuthActivity, either directly or later through
     * InputUserInfoActivity.RPVAuthn.
     */
    public static int sg_currentLivingType = 2;

    /**
     * When true, a successful result has its verify message uploaded before the caller's callback
     * runs.
     */
    public static boolean s_isAutoUploadVerifyMsg = true;
    /* 录制视频 */
    public static boolean s_isOpenVideoRecorder = false;
    public static boolean s_isDeleteVideoInNextAuth = true;

    public static boolean s_isUseStrictMode = true;

    public static boolean s_isPlayAudio = false;

    /**
     * Shared with InputUserInfoActivity, which reads mode, ocrFirst and withOCR from it and
     * exposes it to its web page as JSON.
     */
    public static EsLDTInitConfig g_config = new EsLDTInitConfig();

    /* 二级域名 */
    public static String service_base_url = "https://service.example";

    /**
     * Queues the native init on the network executor and returns at once, so the native side may
     * not be ready when this returns.
     */
    public static void Init() {
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override public void run() {
                EsLivingDetection.init();
            }
        });
    }

    /**
     * Writes the static context, so every instance shares the one given last; activity launches
     * and locale changes use it.
     */
    public EsLivingDetectionManager(Context context) {
        EsLivingDetectionManager.context = context;
    }

    public void setUploadLogFlag(boolean isUploadLog) {
        LogManager.init(context, isUploadLog);
    }

    public EsLivingDetectResult verifyInit(int livingType, EsTitleLanguage titleLanguage) {
        return verifyInit(new EsLDTInitConfig(titleLanguage, livingType));
    }

    public EsLivingDetectResult verifyInit(int livingType) {
        return verifyInit(livingType, EsTitleLanguage.CN);
    }

    /**
     * The native call takes its living type, key type and photo flag from the given config, not
     * from the merged g_config.
     */
    public EsLivingDetectResult verifyInit(EsLDTInitConfig config){
        // 更新 g_config 的值
        g_config.updateValues(config);
        navigate = g_config.navigate;

        EsLivingDetectResult result = new EsLivingDetectResult();
        boolean isBlinkModelInitSucceeded = EsLivingDetection.initBlinkModel();
        // Starts with process 0, so the result is a failure unless the native verifyInit returns
        // process 100.
        LDTResult ldtResult = new LDTResult(0,"","");
        if(isBlinkModelInitSucceeded){
            ldtResult =EsLivingDetection.verifyInit(context, config.getLivingType(), config.getKeyType(), config.isTakePhotoEveryType());
        }else{
            ldtResult.msg = "眨眼模型初始化失败";
        }

        // Stored even when init failed, so a later start still uses this living type.
        sg_currentLivingType = config.getLivingType();

        //初始化成功
        if(ldtResult.process == 100){
            result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, ldtResult.msg, ldtResult.data);

        }else{
            result.initWithCode(EsLivingDetectErrorCode.ELD_FAILED, ldtResult.msg, ldtResult.data);
        }

        // Changes the locale of the stored context's resources. CN, JP and KR map to their
        // locales; any other value, EN included, falls back to the device default.
        EsTitleLanguage titleLanguage = config.getTitleLanguage();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if(titleLanguage == EsTitleLanguage.CN){
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        }else if(titleLanguage == EsTitleLanguage.JP){
            configuration.locale = Locale.JAPANESE;
        }else if(titleLanguage == EsTitleLanguage.KR){
            configuration.locale = Locale.KOREAN;
        }else{
            configuration.locale = Locale.getDefault();
        }
        resources.updateConfiguration(configuration, displayMetrics);

        return result;
    }

    public void startLivingDetect(String cameraID, String token, EsLivingDetectCallback esLivingDetectCallback) {
        EsLivingDetectionManager.cameraID = cameraID;
        startLivingDetect(token, esLivingDetectCallback);
    }

    public void startLivingDetect(String token, EsLivingDetectCallback esLivingDetectCallback) {
        MyLog.debug("startLivingDetect called");
        // A null or whitespace-only token fails with ELD_PARAME_ERROR before any state changes.
        if(token == null || token.trim().equals("")){
            esLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR, "传入的token为空", ""));
            return;
        }
        try {
            LDTToken ldtToken = LDTToken.fromJsonStr(token);
            // The base URL is replaced before the running check below, so a call that is then
            // rejected as busy still changes it.
            if(ldtToken.getBaseURL() != null) service_base_url = ldtToken.getBaseURL();
            // Valid JSON without an inner token field is rejected with the same message as
            // unparsable JSON.
            if(ldtToken.getToken() != null){
                _token = new String(token.getBytes(StandardCharsets.UTF_8));
            } else {
                esLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR, "传入的token解析失败", ""));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            esLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR, "传入的token解析失败", ""));
            return;
        }

        // A second start while one is running fails with ELD_FAILED and leaves the current run and
        // its callback in place.
        if(isRunning){
            esLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED, "活体检测正在执行", ""));
        }else{
            isRunning = true;

            LogManager.setBusinessId(token);

            // Saved so the wrapper callback can forward to the caller and find the video by token.
            __currentToken = token;
            __currentCallback = esLivingDetectCallback;

            if(g_config.mode == 1) {
                // 证件识别开始活体检测页面
                InputUserInfoActivity.startFaceAuthActivity(context, token, __esLivingDetectCallback);
            }else{
                // 正常活体检测开始活体检测页面
                FaceAuthActivity.startFaceAuthActivity(context, sg_currentLivingType, __esLivingDetectCallback);
            }
        }
    }

    /**
     * Acts only when a run is flagged and a FaceAuthActivity instance exists; otherwise it only
     * logs and isRunning stays as it was.
     */
    public boolean stopCurrentLDT(){
        if(!isRunning){
            MyLog.error("当前没有执行活体检测");
        }else if(FaceAuthActivity.currentInstance == null){
            MyLog.error("FaceAuthActivity 实例已被销毁");
        }else{
            FaceAuthActivity.currentInstance.finish();
            isRunning = false;
        }
        return false;
    }

    /**
     * Both activities report here instead of to the caller. It post-processes each result and then
     * forwards it to __currentCallback.
     */
    private static EsLivingDetectCallback __esLivingDetectCallback = new EsLivingDetectCallback() {

        @Override
        public void onFinish(EsLivingDetectResult result) {
            // Only a success with auto upload on takes the background upload path; every other
            // result is forwarded at once on the calling thread.
            if(EsLivingDetectErrorCode.ELD_SUCCESS == result.getCode() && s_isAutoUploadVerifyMsg) {
                final EsLivingDetectErrorCode code = result.getCode();
                final String msg = result.getMsg();
                final String verifyMsg = result.getData();
                final String token = result.getToken();
                FaceAuthActivity.currentInstance.updateTitle(100, FaceAuthActivity.currentInstance.getResources().getString(R.string.living_title_process));
                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EsLivingDetectResult livingDetectResult = new EsLivingDetectResult(code, msg, verifyMsg);
                            livingDetectResult.setToken(token);
                            // A blank reply means timeout or server error and leaves the verify
                            // message as data. A reply whose code is "0000" replaces the data with
                            // the returned recID, so the caller gets recID on success and
                            // verifyMsg otherwise.
                            String postResult = HTTPClient.postVerifyMsg(token, verifyMsg);
                            if (StringUtil.isBlank(postResult)) {
                                MyLog.error(String.format("上传verifyMsg 失败， 服务器超时或异常"));
                            } else {
                                JSONObject jsonObject = JSONObject.parseObject(postResult);
                                String rCode = jsonObject.getString("code");
                                String rMsg = jsonObject.getString("msg");
                                if (!"0000".equals(rCode)) {
                                    MyLog.error(String.format("上传verifyMsg 失败 code:%s msg:%s", rCode,
                                            rMsg));
                                } else {
                                    // verfiyMsg 上传成功后 返回recId
                                    String recId = jsonObject.getString("recID");
                                    livingDetectResult.setData(recId);
                                }
                            }

                            // The done title is set before close so it shows while the page goes
                            // away.
                            FaceAuthActivity.currentInstance.updateTitle(100, FaceAuthActivity.currentInstance.getResources().getString(R.string.living_title_done));
                            FaceAuthActivity.currentInstance.close();

                            //判断是否需要录制视频
                            if (s_isOpenVideoRecorder) {

                                // Uses the token carried in the result, whereas the non-upload
                                // branch uses __currentToken.
                                File localFile = EsVideoManager.getLDTVideo(context, token);
                                livingDetectResult.setVideo(localFile);
                            }

                            __currentCallback.onFinish(livingDetectResult);
                        } finally {
                            isRunning = false;
                        }
                    }
                });
            }else{
                //判断是否需要录制视频
                if (s_isOpenVideoRecorder) {
                    File localFile = EsVideoManager.getLDTVideo(context, __currentToken);
                    result.setVideo(localFile);
                }

                // The caller is notified before the page closes and before isRunning is cleared.
                __currentCallback.onFinish(result);
                if(FaceAuthActivity.currentInstance != null)
                    FaceAuthActivity.currentInstance.close();
                isRunning = false;
            }

            // In the upload branch the network task clears isRunning when it ends, after
            // __currentCallback has fired or the task has failed.
        }
    };

    /**
     * Looks up the recorded video for a token through EsVideoManager with the stored context.
     */
    public File getVideoFile(String token){
        return EsVideoManager.getLDTVideo(context, token);
    }
}
