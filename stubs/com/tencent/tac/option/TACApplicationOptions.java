// Stand-in for the app framework core's options (the maker's library is not used here): the
// app's JSON config, with one options object per service built from its sub-object.
package com.tencent.tac.option;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TACApplicationOptions {
    private final Context context;
    private final JSONObject config;
    private final Map<String, Object> subOptions = new HashMap<>();

    public TACApplicationOptions(Context context, JSONObject config) {
        this.context = context;
        this.config = config;
    }

    public boolean isEnableLogging() {
        return config.optBoolean("enable_logging");
    }

    /**
     * The options of the service {@code name}: a com.tencent.tac.&lt;name&gt;.TAC&lt;Name&gt;Options
     * built once over the config's &lt;name&gt; object, the same object on every call.
     */
    public synchronized Object sub(String name) {
        Object options = subOptions.get(name);
        if (options == null) {
            String className = "com.tencent.tac." + name + ".TAC"
                    + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1) + "Options";
            JSONObject subConfig = config.optJSONObject(name);
            try {
                Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(Context.class, JSONObject.class);
                constructor.setAccessible(true);
                options = constructor.newInstance(context, subConfig != null ? subConfig : new JSONObject());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no options for " + name, e);
            }
            subOptions.put(name, options);
        }
        return options;
    }
}
