/*
 * Holds an update build's url, version and branch, read from a JSON object with the keys
 * versionName, url and branch. fromJson returns null for an empty string. For JSON that fails to
 * parse, it also returns null and posts an RC_ERROR UpdateCheckEvent on the default EventBus. With
 * a non-null Context it caches the raw string in prefs under UPDATE_PACKAGE. getLast re-parses
 * that cached string with a null Context, so nothing is written back.
 */
package me.everything.backstage;

import android.content.Context;

import de.greenrobot.event.EventBus;

import me.everything.backstage.Events.UpdateCheckEvent;
import me.everything.backstage.utils.BonzoUtils;
import me.everything.backstage.utils.Log;
import me.everything.backstage.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePackage  {

    private String mUrl;
    private String mVersion;
    private String mBranch;
    private static final String TAG = Log.makeLogTag(UpdatePackage.class);

    public UpdatePackage() { }

    public UpdatePackage(String url, String version) {
        mUrl = url;
        mVersion = version;
    }

    private static final String VERSION_NAME = "versionName";
    private static final String URL = "url";
    private static final String BRANCH = "branch";

    public static UpdatePackage fromJson(Context context, String jsonStr) {
        UpdatePackage up = new UpdatePackage();

        // An empty string yields null without posting RC_ERROR.
        if ("".equals(jsonStr)) {
            up = null;
        } else {
            try {
                JSONObject lastBuild = new JSONObject(jsonStr);
                up.mVersion = lastBuild.getString(VERSION_NAME);
                up.mUrl = lastBuild.getString(URL);
                // All three keys are required: getString throws JSONException if any is missing,
                // and the partly filled object is discarded.
                up.mBranch = lastBuild.getString(BRANCH);
                if (context != null) {
                    BonzoUtils.prefs(context).edit()
                            .putString(BonzoUtils.UPDATE_PACKAGE, jsonStr).commit();
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse update package json");
                // RC_ERROR is also posted when a cached copy fails to parse in getLast.
                EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_ERROR));
                up = null;
            }
        }
        return up;
    }

    public static UpdatePackage getLast(Context context) {
        // With no cached string, getLast returns null and posts no event.
        String jsonStr = BonzoUtils.prefs(context).getString(BonzoUtils.UPDATE_PACKAGE, null);
        UpdatePackage up = null;
        if (jsonStr != null) {
            up = UpdatePackage.fromJson(null, jsonStr);
        }
        return up;
    }


    /**
     * The branch is not checked, so a package from the two-argument constructor, whose branch is
     * null, can still be valid.
     */
    public boolean isValid() {
        return !Utils.isNullOrEmpty(mUrl) && !Utils.isNullOrEmpty(mVersion);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getBranch() {
        return mBranch;
    }
}
