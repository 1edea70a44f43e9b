// Stand-in for the HTTP foundation library (the maker's library is not used here): temporary
// credentials fetched from the app's own request, again once they have expired.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCredentialProvider implements QCloudCredentialProvider {
    private final HttpRequest<String> request;
    private Credentials credentials;
    private long expiredTime;

    /**
     * The request answers
     * {"credentials":{"tmpSecretId":..,"tmpSecretKey":..,"sessionToken":..},"expiredTime":&lt;epoch s&gt;}.
     */
    public SessionCredentialProvider(HttpRequest<String> request) {
        this.request = request;
    }

    @Override
    public synchronized Credentials getCredentials() throws QCloudClientException {
        if (credentials == null || System.currentTimeMillis() / 1000 >= expiredTime) {
            HttpResult<String> result = QCloudHttpClient.getDefault().resolveRequest(request, null).execute();
            if (!result.isSuccessful()) {
                throw new QCloudClientException(result.asException());
            }
            try {
                JSONObject json = new JSONObject(result.content());
                JSONObject fields = json.getJSONObject("credentials");
                credentials = new Credentials(fields.getString("tmpSecretId"),
                        fields.getString("tmpSecretKey"), fields.getString("sessionToken"));
                expiredTime = json.getLong("expiredTime");
            } catch (JSONException e) {
                throw new QCloudClientException(e);
            }
        }
        return credentials;
    }
}
