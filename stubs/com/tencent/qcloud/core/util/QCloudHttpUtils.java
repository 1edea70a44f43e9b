// Stand-in for the HTTP foundation library's URL helpers (the maker's library is not used here).
package com.tencent.qcloud.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QCloudHttpUtils {

    private QCloudHttpUtils() {}

    /** The URL's query as decoded names, each with its values in order; a bare name has "". */
    public static Map<String, List<String>> getDecodedQueryPair(URL url) {
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        if (url.getQuery() == null) {
            return pairs;
        }
        try {
            for (String pair : url.getQuery().split("&")) {
                int index = pair.indexOf('=');
                String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
                String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                pairs.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return pairs;
    }
}
