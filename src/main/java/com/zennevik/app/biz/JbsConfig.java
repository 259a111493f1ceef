/*
 * Holds the relay settings in static fields that load fills from the default SharedPreferences,
 * falling back to string resources. load must run before any getter; MainActivity.onCreate calls
 * it. A setting changed afterwards takes effect only at the next load.
 */
package com.zennevik.app.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennevik.app.beta.R;

/**
 * The relay's settings, read from the app's default SharedPreferences by load(); the defaults are
 * in res/values/settings.xml.
 */
public class JbsConfig {
    private static String baseUrl;
    private static FileConfig clientConfig;
    private static FileConfig serverConfig;
    private static String securityToken;

    public static void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Path names are appended directly, so the base must end with "/": a base ending in "/"
        // plus "poll" gives ".../poll".
        baseUrl = prefs.getString("jbs_base_url", context.getString(R.string.jbs_base_url));
        clientConfig = new FileConfig(prefs.getString("jbs_client_file_id", context.getString(R.string.jbs_client_file_id)));
        serverConfig = new FileConfig(prefs.getString("jbs_server_file_id", context.getString(R.string.jbs_server_file_id)));
        // There is no resource default here, so the token stays null until the preference is set.
        securityToken = prefs.getString("security_token", null);
    }

    public static String getQueueUrl() {
        return baseUrl + "queue";
    }

    public static String getPollUrl() {
        return baseUrl + "poll";
    }

    public static String getAltPollUrl() {
        return baseUrl + "altPoll";
    }

    /** The relay file that the phone reads its replies from. */
    public static FileConfig getClientConfig() {
        return clientConfig;
    }

    /** The relay file that the phone posts its requests to. */
    public static FileConfig getServerConfig() {
        return serverConfig;
    }

    public static String getSecurityToken() {
        return securityToken;
    }

    /**
     * Holds only a file id, read once when load runs.
     */
    public static class FileConfig {
        private String fileId;

        FileConfig(String fileId) {
            this.fileId = fileId;
        }

        public String getFileId() {
            return fileId;
        }
    }
}
