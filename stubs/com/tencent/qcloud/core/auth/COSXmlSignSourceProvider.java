// Stand-in for the HTTP foundation library (the maker's library is not used here): signs a request
// with temporary credentials, the signature valid for a given number of seconds.
package com.tencent.qcloud.core.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;

public class COSXmlSignSourceProvider {
    private final long signDuration;

    public COSXmlSignSourceProvider(long signDuration) {
        this.signDuration = signDuration;
    }

    /** Adds the Authorization and x-cos-security-token headers for method and (encoded) path. */
    public void sign(Request.Builder request, String method, String path, QCloudCredentialProvider.Credentials credentials) {
        long start = System.currentTimeMillis() / 1000;
        String keyTime = start + ";" + (start + signDuration);
        request.header("Authorization", "q-sign-algorithm=sha1&q-ak=" + credentials.secretId
                + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                + "&q-header-list=&q-url-param-list=&q-signature="
                + signature(credentials.secretKey, keyTime, method, path));
        request.header("x-cos-security-token", credentials.sessionToken);
    }

    /** hex HMAC-SHA1(hex HMAC-SHA1(secretKey, keyTime), "sha1\n" + keyTime + "\n" + hex SHA1(httpString) + "\n"). */
    public static String signature(String secretKey, String keyTime, String method, String path) {
        String httpString = method.toLowerCase(Locale.ROOT) + "\n" + path + "\n\n\n";
        try {
            String stringToSign = "sha1\n" + keyTime + "\n"
                    + hex(MessageDigest.getInstance("SHA-1").digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
            return hmacSha1(hmacSha1(secretKey, keyTime), stringToSign);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha1(String key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
