package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lorredex.push.Callback;
import com.lorredex.push.DeferredData;
import com.lorredex.push.Encryptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import callbacks.RequestInterceptor;
import remote.RemoteModel;
import remote.RestClient;
import transport.Transport;
import util.BeanUtil;
import util.JsonUtil;

/**
 * This device's installation. Its bean properties (getter and setter pairs) are what is sent; the server's id is
 * kept in the preferences under "installationId", encrypted, as a JSON array [id].
 */
public class Installation {

    public static final String SHARED_PREFERENCES_NAME = "installation";

    private static final String ID_KEY = "installationId";

    private final Context context;
    private final RestClient restClient;

    private String appId;
    private String appVersion;
    private String userId;
    private String[] subscriptions;
    private String adId;
    private Boolean adIdEnabled;
    private String deviceToken;
    private String tokenStatus;
    private String tokenError;
    /**
     * tokenError and tokenErrorCode have no getters, so they are not bean properties;
     * getRequireParams sends them.
     */
    private Integer tokenErrorCode;

    public Installation(Context context, RestClient restClient) {
        this.context = context;
        this.restClient = restClient;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String[] getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public Boolean getAdIdEnabled() {
        return adIdEnabled;
    }

    public void setAdIdEnabled(Boolean adIdEnabled) {
        this.adIdEnabled = adIdEnabled;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public void setTokenError(String tokenError, int tokenErrorCode) {
        this.tokenError = tokenError;
        // The int is boxed; the code stays null until this is called.
        this.tokenErrorCode = tokenErrorCode;
    }

    /**
     * @return The id the server gave this installation, or null before the first save.
     */
    public String getId() {
        // getId has no setter, so it is not a bean property; getRequireParams adds the id instead.
        String idJson = Encryptor.decrypt(context, getPreferences().getString(ID_KEY, null));
        if (idJson == null) {
            return null;
        }
        try {
            // An empty array or text that is not a JSON array gives null as well, through
            // JSONException.
            return new JSONArray(idJson).getString(0);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return What every installation request carries beside the bean properties: the device type, the id once
     * there is one, and the token error when there was one.
     */
    public Map<String, Object> getRequireParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceType", "android");
        String id = getId();
        if (id != null) {
            params.put("id", id);
        }
        if (tokenError != null) {
            params.put("tokenError", tokenError);
            // Sent only together with tokenError, as the code given to setTokenError.
            params.put("tokenErrorCode", tokenErrorCode);
        }
        return params;
    }

    /**
     * Saves the installation with the given extra properties in the calling thread and keeps the id the
     * server answers with.
     */
    public void save(Map<String, ?> props, final Model.SaveCallback callback, RequestInterceptor interceptor) {
        // Applied in this order: bean properties, then required params, then props.
        final RemoteModel model = restClient.createRepository("installation").createModel(BeanUtil.getProperties(this, false, false));
        model.putAll(getRequireParams());
        model.putAll(props);
        model.save(new Model.SaveCallback() {
            @Override
            public void onSuccess() {
                // String.valueOf stores the id as text, whatever JSON type the server gave.
                String idJson = new JSONArray().put(String.valueOf(model.getId())).toString();
                // apply writes to disk later but updates memory at once, so getId already returns
                // the new id when callback.onSuccess runs.
                getPreferences().edit().putString(ID_KEY, Encryptor.encrypt(context, idJson)).apply();
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        }, interceptor);
    }

    /**
     * Sets user attributes: POST installations/{id}/userInfo. The callback gets the installation the server
     * answers with, whose "userInfo" holds all the user's attributes.
     */
    public void userInfo(String installationId, Map<String, Object> attributes, JSONObject metaData, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("userInfo", attributes);
        if (metaData != null) {
            // Sent under "__meta" only when metaData is given.
            body.put("__meta", metaData);
        }
        send("POST", "installations/" + installationId + "/userInfo", body, callback);
    }

    /**
     * Increments user attributes ([{"attribute": name, "value": by}, ...]): POST installations/{id}/increment.
     */
    public void incrementAttribute(String installationId, JSONArray attributes, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("attributes", attributes);
        send("POST", "installations/" + installationId + "/increment", body, callback);
    }

    /**
     * Fetches the deferred deep link and referral label: GET installations/{id}/deferredDeepLink.
     */
    public void deferredDeepLink(String installationId, final Callback<DeferredData> callback) {
        restClient.getTransport().requestInBackground("GET", "installations/" + installationId + "/deferredDeepLink", null,
                new Transport.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        DeferredData data;
                        try {
                            JSONObject json = new JSONObject(response);
                            // isNull is true both for a missing key and for JSON null.
                            String deepLink = json.isNull("deepLink") ? null : json.getString("deepLink");
                            String label = json.isNull("label") ? null : json.getString("label");
                            data = new DeferredData(deepLink == null ? null : Uri.parse(deepLink), label);
                        } catch (JSONException e) {
                            // An unreadable answer is reported through onFailure, like a failed
                            // request.
                            onError(e);
                            return;
                        }
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onFailure(t);
                    }
                });
    }

    /**
     * Sends tracked events: POST events.
     */
    public void events(Map<String, Object> event, Callback callback) {
        send("POST", "events", event, callback);
    }

    public void addTag(String[] tags, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("tags", tags);
        // The stored id is read at call time, so tagging needs a saved installation.
        send("POST", "installations/" + getId() + "/addTags", body, callback);
    }

    public void removeTag(String[] tags, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("tags", tags);
        send("POST", "installations/" + getId() + "/removeTags", body, callback);
    }

    /**
     * Sends in the background; the callback, when given, gets the answer as a RemoteModel.
     */
    private void send(String method, String path, Object body, final Callback callback) {
        restClient.getTransport().requestInBackground(method, path, body, new Transport.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                RemoteModel model;
                try {
                    // The answer must be a JSON object; anything else goes to onFailure.
                    model = restClient.createRepository("installation").createModel(JsonUtil.toMap(new JSONObject(response)));
                } catch (JSONException e) {
                    onError(e);
                    return;
                }
                // callback may be null; then the answer is dropped.
                if (callback != null) {
                    callback.onSuccess(model);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    private SharedPreferences getPreferences() {
        // Every instance uses the same "installation" file, so all share one stored id.
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
