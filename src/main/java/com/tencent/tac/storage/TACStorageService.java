/*
 * Provides one storage service object per bucket name, cached in a static map, and turns requests
 * into HTTP tasks. The public getInstance methods read the "storage" options from the application,
 * look up the bucket's region and create the instance on first use. Later calls for the same
 * bucket return the cached instance with its original region and credential provider. References
 * made from an instance send their tasks back through schedule and resolveRequest, both of which
 * pass the credential provider to the client.
 */
package com.tencent.tac.storage;

import android.content.Context;
import android.net.Uri;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACBaseService;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * 提供 Storage 的基本服务
 */
public class TACStorageService extends TACBaseService {
    private static final Map<String, TACStorageService> instanceMap = new HashMap<>();

    private QCloudCredentialProvider credentialProvider;
    private QCloudHttpClient client;

    private String appId;
    private String bucket;
    private String region;

    /**
     * 获取默认的云存储实例
     * @return 默认实例
     */
    public static TACStorageService getInstance() {
        // The default bucket is the first one in the config; with none configured it is null and
        // the private getInstance throws.
        TACStorageOptions storageOptions = (TACStorageOptions) TACApplication.options().sub("storage");
        return getInstance(storageOptions.getDefaultBucket(), storageOptions, TACApplication.options());
    }

    /**
     * 获取指定 bucket 对应的云存储实例
     * @param bucket bucket 名字
     * @return 指定实例
     */
    public static TACStorageService getInstance(String bucket) {
        TACStorageOptions storageOptions = (TACStorageOptions) TACApplication.options().sub("storage");
        return getInstance(bucket, storageOptions, TACApplication.options());
    }

    public TACStorageReference rootReference() {
        return new TACStorageReference(Uri.parse("/"), this);
    }

    public TACStorageReference referenceWithPath(String path) {
        return new TACStorageReference(Uri.parse(path), this);
    }

    private static TACStorageService getInstance(String bucket, TACStorageOptions storageOptions, TACApplicationOptions options) {
        // Both checks run before the map is touched, so an unknown bucket never gets an entry.
        if (bucket == null) {
            throw new IllegalArgumentException("bucket is null");
        }
        String region = storageOptions.getRegion(bucket);
        if (region == null) {
            throw new IllegalArgumentException("region is null");
        }
        TACStorageService instance;
        // Lookup and creation happen under one lock on the map, so concurrent callers for the same
        // bucket share a single instance.
        synchronized (instanceMap) {
            instance = instanceMap.get(bucket);
            if (instance == null) {
                instance = new TACStorageService(bucket, region, storageOptions, options);
            }
            instanceMap.put(bucket, instance);
        }
        return instance;
    }

    String getBucket() {
        return bucket;
    }

    String getRegion() {
        return region;
    }

    String getAppId() {
        return appId;
    }

    Context getAppContext() {
        return TACApplication.getAppContext();
    }

    <T> HttpTask<T> schedule(QCloudHttpRequest<T> request) {
        // Starts the task right away; resolveRequest returns it unstarted so listeners can be
        // added first, as the multipart upload does for each part.
        return client.resolveRequest(request, credentialProvider).schedule();
    }

    <T> HttpTask<T> resolveRequest(QCloudHttpRequest<T> request) {
        return client.resolveRequest(request, credentialProvider);
    }

    private TACStorageService(String bucket, String region, TACStorageOptions storageOptions, TACApplicationOptions options) {
        this.bucket = bucket;
        this.region = region;
        this.appId = storageOptions.getAppId();
        this.credentialProvider = storageOptions.getCredentialProvider();
        // This configuration runs each time a new bucket instance is created, applying the
        // verified host pattern and the logging flag from the application options.
        client = QCloudHttpClient.getDefault();
        client.addVerifiedHost("*.myqcloud.com");
        client.setDebuggable(options.isEnableLogging());
    }
}
