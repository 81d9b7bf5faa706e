// Stand-in for Firebase Dynamic Links' link and its builders (com.google.firebase:
// firebase-dynamic-links, not served by Maven Central). The link is the long form: the domain
// prefix with the deep link and the Android package as query parameters. Only the members the
// rate prompt calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class DynamicLink {

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            String query = "?link=" + Uri.encode(String.valueOf(link));
            if (androidParameters != null) {
                query += "&apn=" + Uri.encode(androidParameters.packageName);
            }
            // No prefix check is made here, so an unset prefix yields a link starting with null,
            // where the Firebase library throws IllegalArgumentException.
            return new DynamicLink(Uri.parse(domainUriPrefix + query));
        }
    }

    public static final class AndroidParameters {
        private final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }
}
