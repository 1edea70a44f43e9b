/*
 * Reads storage settings from JSON: "app_id" and a "bucket" array of objects whose "name" and
 * "region" are kept as pairs in array order. The first pair names the default bucket, and
 * getRegion maps a bucket name to its region; the credential provider is set separately.
 */
package com.tencent.tac.storage;

import android.content.Context;
import android.util.Pair;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.SessionCredentialProvider;
import com.tencent.qcloud.core.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TACStorageOptions {
    private String appid;
    private QCloudCredentialProvider credentialProvider;
    private List<Pair<String, String>> buckets;

    TACStorageOptions(Context context, JSONObject jsonObject) {
        appid = jsonObject.optString("app_id");
        JSONArray jsonArray = jsonObject.optJSONArray("bucket");
        if (jsonArray != null) {
            buckets = new ArrayList<>(jsonArray.length());
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject bucketJson = jsonArray.optJSONObject(i);
                buckets.add(new Pair<>(bucketJson.optString("name"), bucketJson.optString("region")));
            }
        }
    }

    /**
     * 获取 AppId
     * @return
     */
    public String getAppId () {
        return appid;
    }

    /**
     * 获取默认 bucket 名字
     * @return 默认 bucket
     */
    public String getDefaultBucket() {
        // Returns null when the config had no bucket array or an empty one.
        return (buckets != null && buckets.size() > 0) ? buckets.get(0).first : null;
    }

    /**
     * 设置证书信息提供者
     * @param getCredentialRequest
     */
    public void setCredentialProvider(HttpRequest<String> getCredentialRequest) {
        // The storage service copies the provider in its constructor, so for a given bucket this
        // only takes effect if called before that bucket's service instance is first created.
        this.credentialProvider = new SessionCredentialProvider(getCredentialRequest);
    }

    QCloudCredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    String getRegion(String bucket) {
        // Linear search in config order; the first pair whose name equals the bucket wins, and
        // null means no configured bucket has that name.
        for (Pair<String, String> pair : buckets) {
            if (pair.first.equals(bucket)) {
                return pair.second;
            }
        }
        return null;
    }
}
