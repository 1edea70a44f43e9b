// Stand-in for the app framework core's entry point (the maker's library is not used here):
// it keeps the app context and the options read from the app's JSON config.
package com.tencent.tac;

import android.content.Context;

import com.tencent.tac.option.TACApplicationOptions;

import org.json.JSONObject;

public final class TACApplication {
    private static Context appContext;
    private static TACApplicationOptions options;

    private TACApplication() {}

    /**
     * Sets the app context and the options, e.g. from
     * {"enable_logging":false,"storage":{"app_id":"125","bucket":[{"name":"photos","region":"ap-guangzhou"}]}}.
     */
    public static synchronized void configure(Context context, JSONObject config) {
        appContext = context.getApplicationContext();
        options = new TACApplicationOptions(appContext, config);
    }

    public static synchronized TACApplicationOptions options() {
        return options;
    }

    public static synchronized Context getAppContext() {
        return appContext;
    }
}
