/*
 * Keeps the current request's token and claims on a per-thread holder. The filter calls init, sets
 * the token and claims, and calls clean when the request is done. Each accessor reads one
 * RequestInfo field and, if it is null, fills it once from the claims map, so the value is cached
 * for the rest of the request. A missing claim stays null and is looked up again on the next call.
 */
package uz.alva.oneidoauth.config.resourceserver;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;

public class UserHolder {

    private static final Logger logger = LogManager.getLogger(UserHolder.class);

    private static final ThreadLocal<RequestInfo> userInfoThreadLocal = new ThreadLocal<>();

    public static void clean() {
        userInfoThreadLocal.remove();
    }

    protected static void init() {
        if (userInfoThreadLocal.get() != null) {
            userInfoThreadLocal.remove();
        }
        // After init the thread always holds a new RequestInfo, so values cached by an earlier
        // request on this thread cannot leak in.
        userInfoThreadLocal.set(new RequestInfo());
    }

    public static RequestInfo getRequestInfoThreadLocal() {
        // Created lazily so callers never get null here, even outside the filter.
        if (userInfoThreadLocal.get() == null)
            userInfoThreadLocal.set(new RequestInfo());
        return userInfoThreadLocal.get();
    }

    public static String username() {
        if (getRequestInfoThreadLocal().getUsername() == null) {
            getRequestInfoThreadLocal().setUsername(getParamFromJwtAsString("user_name"));
        }
        return getRequestInfoThreadLocal().getUsername();
    }

    public static String phone() {
        if (getRequestInfoThreadLocal().getUserPhone() == null) {
            getRequestInfoThreadLocal().setUserPhone(getParamFromJwtAsString("phone"));
        }
        return getRequestInfoThreadLocal().getUserPhone();
    }

    public static String userId() {
        if (getRequestInfoThreadLocal().getUserId() == null) {
            getRequestInfoThreadLocal().setUserId(getParamFromJwtAsString("userId"));
        }
        return getRequestInfoThreadLocal().getUserId();
    }

    public static String inn() {
        if (getRequestInfoThreadLocal().getInn() == null) {
            getRequestInfoThreadLocal().setInn(getParamFromJwtAsString("inn"));
        }
        return getRequestInfoThreadLocal().getInn();
    }

    public static String pnfl() {
        if (getRequestInfoThreadLocal().getPnfl() == null) {
            getRequestInfoThreadLocal().setPnfl(getParamFromJwtAsString("pnfl"));
        }
        return getRequestInfoThreadLocal().getPnfl();
    }

    public static Boolean withEImzo() {
        if (getRequestInfoThreadLocal().getWithEImzo() == null) {
            // JSON parsing of the token yields a Boolean for true or false, so the Boolean cast
            // succeeds; a claim of any other type gives null.
            getRequestInfoThreadLocal().setWithEImzo(getParamFromJwt("eimzo", new ParameterizedTypeReference<Boolean>() {}));
        }
        return getRequestInfoThreadLocal().getWithEImzo();
    }



    public static String clientId() {
        if (getRequestInfoThreadLocal().getClientId() == null) {
            getRequestInfoThreadLocal().setClientId(getParamFromJwtAsString("client_id"));
        }
        return getRequestInfoThreadLocal().getClientId();
    }

    public static List<String> authorities() {
        if (getRequestInfoThreadLocal().getAuthorities() == null) {
            // The list's element type is not checked at runtime; only the List cast is.
            getRequestInfoThreadLocal().setAuthorities(getParamFromJwt("authorities", new ParameterizedTypeReference<List<String>>() {}));
        }
        return getRequestInfoThreadLocal().getAuthorities();
    }

    /**
     * A null claims map or a missing key throws inside the try and becomes null, logged only at
     * trace level; a non-string claim gives its toString, e.g. a numeric userId 42 becomes "42".
     */
    public static String getParamFromJwtAsString(String key) {
        try {
            Map<String, ?> claims = getRequestInfoThreadLocal().getClaims();
            return claims.get(key).toString();
        } catch (Throwable e){
            logger.trace(e);
        }
        return null;
    }


    public static <T> T getParamFromJwt(String key, ParameterizedTypeReference<T> type) {
        try {
            Map<String, ?> claims = getRequestInfoThreadLocal().getClaims();
            // Only the raw class of the requested type is cast to; a value of another class throws
            // ClassCastException, which is caught, so the method returns null.
            return (T) ResolvableType.forType(type.getType()).getRawClass().cast(claims.get(key));
        } catch (Throwable e){
            logger.trace(e);
        }
        return null;
    }
}
