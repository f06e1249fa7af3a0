/*
 * Wraps Gson for decoding API error-code responses into types chosen per endpoint and HTTP method,
 * and for turning objects into JSON strings. Each decode and toJson call creates a new Gson from
 * one shared default builder, while the HTML-preserving variant uses its own builder.
 */
package net.soldevel.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import net.soldevel.Type.APItype;
import net.soldevel.presenter.interfaces.ErrorCode;

public class GsonUtil {
	/**
	 * Built once at class load; createGson reads it, so any options added to it would apply to
	 * every later call.
	 */
	private static final GsonBuilder sGsonBuilder = getDefaultBuilder();

	private static Gson createGson() {
		return sGsonBuilder.create();
	}

	public static GsonBuilder getDefaultBuilder() {
		return new GsonBuilder();
	}

	public static ErrorCode fromJson(APItype apitype, PostAPI.HttpMethod httpMethod, String requestErrorCodeJson) {
        switch (httpMethod) {
            case GET:
                // The target Type comes from ApiRequestUtil for this API type, with get() for GET
                // and post() for POST. It must describe an ErrorCode type, because the decoded
                // value is returned as ErrorCode.
                Type getType = ApiRequestUtil.getApiRequest(apitype).get();
                return createGson().fromJson(requestErrorCodeJson, getType);
            case POST:
                Type postType = ApiRequestUtil.getApiRequest(apitype).post();
                return createGson().fromJson(requestErrorCodeJson, postType);
            // Any HTTP method other than GET or POST yields null without parsing.
            default:
                return null;
        }
    }

	public static <T> T fromJson(Class<T> classOfT, String requestErrorCodeJson) {
        return createGson().fromJson(requestErrorCodeJson, classOfT);
    }

	/**
	 * 將物件轉為 json 字串, 物件為 null 時回傳空字串
	 */
	public static String toJson(Object value) {
		if (value == null) {
			return "";
		}
		return createGson().toJson(value);
	}

	/**
	 * 不跳脫 HTML 字元, 保留網址中的 & 等特殊符號</p>
	 *
	 * 使用 toJson 則會促使 GSON 將特殊符號編碼而不會是原本的 & 符號
	 */
	public static String toJsonWithDisableHtmlEscaping(Object value) {
		// Ignores the shared builder, and passes null straight to Gson, which writes "null" rather
		// than the "" that toJson returns.
		return new GsonBuilder().disableHtmlEscaping().create().toJson(value);
	}
}
