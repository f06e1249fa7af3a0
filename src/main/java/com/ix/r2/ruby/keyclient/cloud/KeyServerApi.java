/*
 * Sends five key-server requests over Retrofit: fetching a session public key, creating a session,
 * encrypting, decrypting and restoring a session. Each method builds its request through
 * getService from the base class, which reads the URL stored by setKeyServerURL, then runs the
 * call asynchronously with enqueue and returns at once. Every outcome reaches the caller's
 * Callback.DefaultCallback, if one is given, as onSucceeded with the parsed body or as onFailed
 * with the server's error message or null. The inner data classes carry request values, sent as
 * JSON bodies except when restoring a session, which uses query parameters.
 */
package com.ix.r2.ruby.keyclient.cloud;

import com.ix.r2.ruby.keyclient.cloud.model.DecryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.EncryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.KeyServerPublicKey;
import com.ix.r2.ruby.keyclient.cloud.model.Session;
import com.ix.r2.ruby.keyclient.cloud.model.SessionData;
import com.ix.sdk.util.LogUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class KeyServerApi extends KeyServerApiBase {

    /**
     * Only stores the URL; the next getService call rebuilds Retrofit when this URL differs,
     * ignoring case, from the one last built. It must be set before the first request, because
     * that request builds Retrofit from it, and an empty value set later leaves the previous URL
     * in use.
     */
    public void setKeyServerURL(String keyServerURL) {
        this.serverURL = keyServerURL;
    }

    /**
     * The domain fills the {account} segment of GET session/{account}. The result arrives later
     * through Retrofit's callback executor, which on Android is the main thread by default, so the
     * caller must not expect it before this method returns.
     */
    public void getSessionPublicKey(String domain, final Callback.DefaultCallback<KeyServerPublicKey> resultCallback) {
        LogUtils.d("KeyServerApi", "getSessionPublicKey");
        Call<KeyServerPublicKey> call = getService(KeyServerService.class).getSessionPublicKey(domain);
        call.enqueue(new retrofit2.Callback<KeyServerPublicKey>() {
            @Override
            public void onResponse(Call<KeyServerPublicKey> call, Response<KeyServerPublicKey> response) {
                // Guards against a null response: it becomes onFailed(null), and the method
                // returns before response is used.
                if (response == null) {
                    LogUtils.e("KeyServerApi", "getSessionPublicKey response null.");
                    if (resultCallback != null) {
                        resultCallback.onFailed(null);
                    }
                    return;
                }

                // A non-2xx status reads the error body as JSON of the form
                // {"error":{"message":...}}. Any step that fails, such as a missing body, non-JSON
                // text or a missing key, is caught and logged and leaves message null. For
                // example, {"error":{"message":"expired"}} yields onFailed("expired"), while a
                // plain-text gateway page yields onFailed(null).
                if (!response.isSuccessful()) {
                    LogUtils.e("KeyServerApi", "[Api] getSessionPublicKey status=" + response.code());
                    String message = null;
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject error = jsonObject.getJSONObject("error");
                        message = error.getString("message");
                    }
                    catch (Exception e) {
                        LogUtils.e("KeyServerApi", "getSessionPublicKey error exception:" + e.toString());
                    }
                    if (resultCallback != null) {
                        resultCallback.onFailed(message);
                    }

                } else {
                    // A 2xx status passes response.body() through unchecked, so an empty reply
                    // such as a 204 reaches onSucceeded as null; with no callback the result is
                    // dropped and nothing is logged.
                    if (resultCallback != null) {
                        LogUtils.d("KeyServerApi", "[Api] getPublicKey success.");
                        resultCallback.onSucceeded(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<KeyServerPublicKey> call, Throwable t) {
                // Transport problems such as no network, a timeout or a body Gson cannot convert
                // end here and give onFailed(null). This is the same value an unreadable error
                // body gives, so callers cannot tell these cases apart from the argument alone.
                LogUtils.e("KeyServerApi", "[Api] getPublicKey onFailure. exception: " + t.toString());
                if (resultCallback != null) {
                    resultCallback.onFailed(null);
                }
            }
        });
    }

    /**
     * Creates a session with PUT session/{account}, sending a CreateSessionData built from the
     * arguments as the JSON body. The keyServerUserPublicKey argument is stored in the
     * userPublicKey field, and timestamp stays a long. Response handling matches
     * getSessionPublicKey, with a Session as the success value.
     */
    public void createSession(
            String domain,
            String keyServerUserPublicKey,
            String publicKey,
            String privateKey,
            String signature,
            long timestamp,
            final Callback.DefaultCallback<Session> resultCallback) {
        LogUtils.d("KeyServerApi", "createSession");
        CreateSessionData sessionData = new CreateSessionData(keyServerUserPublicKey, publicKey, privateKey, signature, timestamp);
        Call<Session> call = getService(KeyServerService.class).createSession(domain, sessionData);
        call.enqueue(new retrofit2.Callback<Session>() {
            @Override
            public void onResponse(Call<Session> call, Response<Session> response) {
                if (response == null) {
                    LogUtils.e("KeyServerApi", "createSession response null.");
                    if (resultCallback != null) {
                        resultCallback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    LogUtils.e("KeyServerApi", "[Api] createSession status=" + response.code());
                    String message = null;
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject error = jsonObject.getJSONObject("error");
                        message = error.getString("message");
                    }
                    catch (Exception e) {
                        LogUtils.e("KeyServerApi", "createSession error exception:" + e.toString());
                    }
                    if (resultCallback != null) {
                        resultCallback.onFailed(message);
                    }
                } else {
                    if (resultCallback != null) {
                        LogUtils.d("KeyServerApi", "[Api] createSession success.");
                        resultCallback.onSucceeded(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<Session> call, Throwable t) {
                LogUtils.e("KeyServerApi", "[Api] createSession onFailure. exception: " + t.toString());
                if (resultCallback != null) {
                    resultCallback.onFailed(null);
                }
            }
        });
    }

    /**
     * Posts an EncryptDecryptData holding id and message to encrypt; decrypt sends the same body
     * shape to its own path, and both map status codes and failures to the callback exactly as the
     * other calls do.
     */
    public void encrypt(String id, String message, final Callback.DefaultCallback<EncryptedKeyServerData> resultCallback) {
        LogUtils.d("KeyServerApi", "encrypt");
        EncryptDecryptData data = new EncryptDecryptData(id, message);
        Call<EncryptedKeyServerData> call = getService(KeyServerService.class).encrypt(data);
        call.enqueue(new retrofit2.Callback<EncryptedKeyServerData>() {
            @Override
            public void onResponse(Call<EncryptedKeyServerData> call, Response<EncryptedKeyServerData> response) {
                if (response == null) {
                    LogUtils.e("KeyServerApi", "encrypt response null.");
                    if (resultCallback != null) {
                        resultCallback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    LogUtils.e("KeyServerApi", "[Api] encrypt status=" + response.code());
                    String message = null;
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject error = jsonObject.getJSONObject("error");
                        message = error.getString("message");
                    }
                    catch (Exception e) {
                        LogUtils.e("KeyServerApi", "encrypt error exception:" + e.toString());
                    }
                    if (resultCallback != null) {
                        resultCallback.onFailed(message);
                    }
                } else {
                    if (resultCallback != null) {
                        LogUtils.d("KeyServerApi", "[Api] encrypt success.");
                        resultCallback.onSucceeded(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<EncryptedKeyServerData> call, Throwable t) {
                LogUtils.e("KeyServerApi", "[Api] encrypt onFailure. exception: " + t.toString());
                if (resultCallback != null) {
                    resultCallback.onFailed(null);
                }
            }
        });
    }

    /**
     * Mirrors encrypt in every step, differing only in the path and in returning a
     * DecryptedKeyServerData on success.
     */
    public void decrypt(String id, String message, final Callback.DefaultCallback<DecryptedKeyServerData> resultCallback) {
        LogUtils.d("KeyServerApi", "decrypt");
        EncryptDecryptData data = new EncryptDecryptData(id, message);
        Call<DecryptedKeyServerData> call = getService(KeyServerService.class).decrypt(data);
        call.enqueue(new retrofit2.Callback<DecryptedKeyServerData>() {
            @Override
            public void onResponse(Call<DecryptedKeyServerData> call, Response<DecryptedKeyServerData> response) {
                if (response == null) {
                    LogUtils.e("KeyServerApi", "decrypt response null.");
                    if (resultCallback != null) {
                        resultCallback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    LogUtils.e("KeyServerApi", "[Api] decrypt status=" + response.code());
                    String message = null;
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject error = jsonObject.getJSONObject("error");
                        message = error.getString("message");
                    }
                    catch (Exception e) {
                        LogUtils.e("KeyServerApi", "decrypt error exception:" + e.toString());
                    }
                    if (resultCallback != null) {
                        resultCallback.onFailed(message);
                    }
                } else {
                    if (resultCallback != null) {
                        LogUtils.d("KeyServerApi", "[Api] decrypt success.");
                        resultCallback.onSucceeded(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<DecryptedKeyServerData> call, Throwable t) {
                LogUtils.e("KeyServerApi", "[Api] decrypt onFailure. exception: " + t.toString());
                if (resultCallback != null) {
                    resultCallback.onFailed(null);
                }
            }
        });
    }

    /**
     * Restores a session with GET session, without the account segment the other session calls
     * use; here the timestamp is a String rather than the long that createSession sends.
     */
    public void restoreSession(
            String id,
            String publicKey,
            String signature,
            String timestamp,
            final Callback.DefaultCallback<SessionData> resultCallback) {
        LogUtils.d("KeyServerApi", "restoreSession");
        RestoreSessionData data = new RestoreSessionData(id, publicKey, signature, timestamp);
        // RestoreSessionData only groups the values, which are read straight back and sent as
        // query parameters rather than as a body; Retrofit URL-encodes each one.
        Call<SessionData> call = getService(KeyServerService.class).restoreSession(data.id, data.publicKey, data.signature, data.timestamp);
        call.enqueue(new retrofit2.Callback<SessionData>() {
            @Override
            public void onResponse(Call<SessionData> call, Response<SessionData> response) {
                if (response == null) {
                    LogUtils.e("KeyServerApi", "restoreSession response null.");
                    if (resultCallback != null) {
                        resultCallback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    LogUtils.e("KeyServerApi", "[Api] restoreSession status=" + response.code());
                    String message = null;
                    try {
                        String json = response.errorBody().string();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject error = jsonObject.getJSONObject("error");
                        message = error.getString("message");
                    }
                    catch (Exception e) {
                        LogUtils.e("KeyServerApi", "restoreSession error exception:" + e.toString());
                    }
                    if (resultCallback != null) {
                        resultCallback.onFailed(message);
                    }
                    // Returns early on failure instead of using else, so the success branch below
                    // runs only for a 2xx response, the same outcome as in the other methods.
                    return;
                }

                if (resultCallback != null) {
                    LogUtils.d("KeyServerApi", "[Api] restoreSession success.");
                    resultCallback.onSucceeded(response.body());
                }
            }

            @Override
            public void onFailure(Call<SessionData> call, Throwable t) {
                LogUtils.e("KeyServerApi", "[Api] restoreSession onFailure. exception: " + t.toString());
                if (resultCallback != null) {
                    resultCallback.onFailed(null);
                }
            }
        });
    }


    /**
     * Request body for createSession, filled once by its package-private constructor, so only code
     * in this package builds one. As a non-static inner class, each instance also needs an
     * enclosing KeyServerApi, which the methods above supply as this.
     */
    public class CreateSessionData {

        public String userPublicKey;
        public String publicKey;
        public String privateKey;
        public String signature;
        public long timestamp;

        CreateSessionData(
                String userPublicKey,
                String publicKey,
                String privateKey,
                String signature,
                long timestamp
        ) {
            this.userPublicKey = userPublicKey;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
            this.signature = signature;
            this.timestamp = timestamp;
        }
    }

    /**
     * Request body shared by encrypt and decrypt.
     */
    public class EncryptDecryptData {
        public String id;
        public String message;

        EncryptDecryptData(String id, String message) {
            this.id = id;
            this.message = message;
        }
    }

    /**
     * Value holder for restoreSession; its fields become query parameters, not a serialized body.
     */
    public class RestoreSessionData {
        public String id;
        public String publicKey;
        public String signature;
        public String timestamp;

        RestoreSessionData(String id, String publicKey, String signature, String timestamp) {
            this.id = id;
            this.publicKey = publicKey;
            this.signature = signature;
            this.timestamp = timestamp;
        }
    }

    /**
     * Retrofit turns these annotated methods into HTTP calls. Each path is relative and is
     * resolved against the base URL, so with a base ending in api/ the session lookup for account
     * a1 goes to api/session/a1.
     */
    private interface KeyServerService {
        @GET("session/{account}")
        Call<KeyServerPublicKey> getSessionPublicKey(
                @Path("account") String account
        );

        @Headers("Content-Type: application/json")
        @PUT("session/{account}")
        Call<Session> createSession(
                @Path("account") String account,
                @Body KeyServerApi.CreateSessionData publicKey
        );

        @Headers("Content-Type: application/json")
        @POST("encrypt")
        Call<EncryptedKeyServerData> encrypt(
                @Body KeyServerApi.EncryptDecryptData data
        );

        @Headers("Content-Type: application/json")
        @POST("decrypt")
        Call<DecryptedKeyServerData> decrypt(
                @Body KeyServerApi.EncryptDecryptData data
        );

        @Headers("Content-Type: application/json")
        @GET("session")
        Call<SessionData> restoreSession(
                @Query("id") String id,
                @Query("publicKey") String publicKey,
                @Query("signature") String signature,
                @Query("timestamp") String timestamp
        );
    }
}
