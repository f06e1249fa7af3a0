/*
 * Reads the ApiRequest annotation on an APItype enum constant by reflecting on the field that has
 * the constant's name. When that constant has no annotation, it falls back to the annotation on
 * the base constant, and it returns null when a field lookup fails.
 */
package net.soldevel.Utils;

import net.soldevel.Type.APItype;

public class ApiRequestUtil {

    public static PostAPI.ApiRequest getApiRequest(APItype type) {
        PostAPI.ApiRequest result = null;
        try {
            result = type.getClass().getField(type.name()).getAnnotation(PostAPI.ApiRequest.class);
            if (result == null) {
                result = getBaseApiRequest(type);
            }
        } catch (NoSuchFieldException e) {
            Logger.exception(e);
        }
        return result;
    }

    private static PostAPI.ApiRequest getBaseApiRequest(APItype type) {
        try {
            return type.getClass().getField(APItype.base.name()).getAnnotation(PostAPI.ApiRequest.class);
        } catch (NoSuchFieldException e) {
            Logger.exception(e);
            return null;
        }
    }
}
