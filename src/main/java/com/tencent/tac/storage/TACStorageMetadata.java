/*
 * Holds the header-style properties and custom name/value metadata of a storage object. Values are
 * collected on the nested Builder and copied into the object by the private constructor. The
 * download URL is the only field that is not final, and it is set through a package-private setter
 * that returns the same object.
 */
package com.tencent.tac.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于描述 Storage Object 的属性
 */
public class TACStorageMetadata {
    /**
     * The builder never sets this; it stays null until setDownloadUrl is called from within the
     * package.
     */
    private String downloadUrl;
    private final String cacheControl;
    private final String contentDisposition;
    private final String contentLanguage;
    private final String contentEncoding;
    private final String ContentMD5;
    private final String Expect;
    private final String Expires;
    /**
     * Maps each custom metadata name to every value added under it, in the order the values were
     * added.
     */
    private final Map<String, List<String>> custom;

    public static final class Builder {
        private String cacheControl;
        private String contentDisposition;
        private String contentLanguage;
        private String contentEncoding;
        private String ContentMD5;
        private String Expect;
        private String Expires;
        private Map<String, List<String>>custom;

        public Builder() {
            this.custom = new HashMap<>(5);
        }

        public Builder cacheControl(String val) {
            this.cacheControl = val;
            return this;
        }

        public Builder contentDisposition(String val) {
            this.contentDisposition = val;
            return this;
        }

        public Builder contentEncoding(String val) {
            this.contentEncoding = val;
            return this;
        }

        public Builder contentLanguage(String val) {
            this.contentLanguage = val;
            return this;
        }

        public Builder Expect(String val) {
            this.Expect = val;
            return this;
        }

        public Builder Expires(String val) {
            this.Expires = val;
            return this;
        }

        public Builder ContentMD5(String val) {
            this.ContentMD5 = val;
            return this;
        }

        /**
         * Values under the same name accumulate rather than replace, and each is trimmed: adding
         * "k" with " a " and then "b" gives {"k": ["a", "b"]}. A null value throws
         * NullPointerException at trim.
         */
        public Builder addCustomMetadata(String name, String value) {
            List<String> values = custom.get(name);
            if (values == null) {
                values = new ArrayList<>(2);
                custom.put(name, values);
            }
            values.add(value.trim());
            return this;
        }

        /**
         * Each call creates a new metadata object, but they all share this builder's custom map,
         * so later addCustomMetadata calls on the builder also show up in metadata already built.
         */
        public TACStorageMetadata build() {
            return new TACStorageMetadata(this);
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    TACStorageMetadata setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public String getContentMD5() { return ContentMD5; }

    public String getExpect() { return Expect; }

    public String getExpires() { return Expires; }

    /**
     * Returns the live map held by this object, not a copy, so changes made through it change this
     * metadata.
     */
    public Map<String, List<String>> getCustomMetadata() {
        return custom;
    }

    private TACStorageMetadata(Builder builder) {
        this.cacheControl = builder.cacheControl;
        this.contentDisposition = builder.contentDisposition;
        this.contentEncoding = builder.contentEncoding;
        this.contentLanguage = builder.contentLanguage;
        this.Expect = builder.Expect;
        this.Expires = builder.Expires;
        this.ContentMD5 = builder.ContentMD5;
        this.custom = builder.custom;
    }
}
