package com.velmerex.versionupdate.data;

import com.velmerex.versionupdate.UpdateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed response of a version check request.
 */
public class UpdateResult {
    private boolean result;
    private boolean umeng;
    private boolean hasVersion;
    private String error;
    private Version app;

    /**
     * "result" and "umeng" must both be present booleans; otherwise the call throws
     * UpdateException 201. "apps" is read only when result is true, and only its first entry is
     * used; a malformed entry, for which Version.parse returns null, also throws UpdateException
     * 201. When result is false, the error field takes the optional "error" text.
     */
    public static UpdateResult parse(String json) throws UpdateException {
        UpdateResult result = new UpdateResult();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            result.setResult(jsonObject.getBoolean("result"));
            result.setUmeng(jsonObject.getBoolean("umeng"));
            if (result.isResult()) {
                JSONArray apps = jsonObject.getJSONArray("apps");
                if (null != apps && apps.length() > 0) {
                    result.setHasVersion(true);
                    result.setApp(Version.parse(apps.getJSONObject(0)));
                    if (result.getApp() == null) {
                        throw new UpdateException(UpdateException.ERROR_SERVER, "data error");
                    }
                } else {
                    result.setHasVersion(false);
                }
            } else {
                result.setError(jsonObject.optString("error", null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new UpdateException(UpdateException.ERROR_SERVER, "data error");
        }
        return result;
    }

    public Version getApp() {
        return app;
    }

    public String getError() {
        return error;
    }

    public boolean isHasVersion() {
        return hasVersion;
    }

    public boolean isResult() {
        return result;
    }

    public boolean isUmeng() {
        return umeng;
    }

    public void setApp(Version app) {
        this.app = app;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setHasVersion(boolean hasVersion) {
        this.hasVersion = hasVersion;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setUmeng(boolean umeng) {
        this.umeng = umeng;
    }

}
