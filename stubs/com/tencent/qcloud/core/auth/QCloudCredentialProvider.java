// Stand-in for the HTTP foundation library (the maker's library is not used here): the source of
// the temporary credentials that sign requests.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public interface QCloudCredentialProvider {

    /** Credentials that are valid now, fetched again when needed. */
    Credentials getCredentials() throws QCloudClientException;

    final class Credentials {
        final String secretId;
        final String secretKey;
        final String sessionToken;

        Credentials(String secretId, String secretKey, String sessionToken) {
            this.secretId = secretId;
            this.secretKey = secretKey;
            this.sessionToken = sessionToken;
        }
    }
}
