package com.ssd.ssdconfigsparser;

import android.content.Context;

import com.ssd.utils.AssetsUtils;

import org.json.JSONObject;

/**
 * Reads the app's build settings from its asset builds.json, such as {"inner_id": "..."}.
 */
public final class BuildsParser {
    static final String BUILDS_FILE = "builds.json";
    private static BuildsParser instance;

    private final Context context;

    private BuildsParser(Context context) {
        // Holds only the application context, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is used; later contexts are ignored.
     */
    public static synchronized BuildsParser getInstance(Context context) {
        if (instance == null) {
            instance = new BuildsParser(context);
        }
        return instance;
    }

    /**
     * The app's inner id; fails when builds.json is missing or has no "inner_id".
     */
    public String getInnerId() throws Exception {
        // builds.json is read and parsed on every call; nothing is cached.
        return new JSONObject(AssetsUtils.getAllFileData(context, BUILDS_FILE)).getString("inner_id");
    }
}
