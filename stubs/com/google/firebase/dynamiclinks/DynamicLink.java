// Stand-in for com.google.firebase.dynamiclinks.DynamicLink and its builders (see FirebaseDynamicLinks): the link
// is made locally in the long form <domainUriPrefix>/?link=<deep link>, with the preview's title (st),
// description (sd) and image (si) and the forced redirect (efr) as query parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private SocialMetaTagParameters social;
        private NavigationInfoParameters navigation;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * The Android parameters are dropped here, whereas Firebase writes the package name (apn)
         * and the other Android settings into the long link.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        /**
         * The iOS parameters are dropped here, whereas Firebase writes the bundle ID (ibi) and App
         * Store ID (isi) into the long link.
         */
        public Builder setIosParameters(IosParameters parameters) {
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.social = parameters;
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters parameters) {
            this.navigation = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (link == null || domainUriPrefix == null) throw new IllegalArgumentException("link and domain URI prefix are required");
            Uri.Builder uri = Uri.parse(domainUriPrefix + "/").buildUpon().appendQueryParameter("link", link.toString());
            if (social != null) {
                if (social.title != null) uri.appendQueryParameter("st", social.title);
                if (social.description != null) uri.appendQueryParameter("sd", social.description);
                if (social.imageUrl != null) uri.appendQueryParameter("si", social.imageUrl.toString());
            }
            if (navigation != null && navigation.forcedRedirect) uri.appendQueryParameter("efr", "1");
            return new DynamicLink(uri.build());
        }

        /**
         * Hands back the long link as the short link in an already completed task, whereas
         * Firebase asks its server for a short link and completes the task later.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                Uri uri = buildDynamicLink().getUri();
                return Tasks.forResult(() -> uri);
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
        }
    }

    public static class AndroidParameters {
        public static class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static class IosParameters {
        public static class Builder {
            public Builder(String bundleId) {
            }

            public Builder setAppStoreId(String appStoreId) {
                return this;
            }

            public IosParameters build() {
                return new IosParameters();
            }
        }
    }

    public static class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }

    public static class NavigationInfoParameters {
        final boolean forcedRedirect;

        NavigationInfoParameters(boolean forcedRedirect) {
            this.forcedRedirect = forcedRedirect;
        }

        public static class Builder {
            private boolean forcedRedirect;

            public Builder setForcedRedirectEnabled(boolean forcedRedirect) {
                this.forcedRedirect = forcedRedirect;
                return this;
            }

            public NavigationInfoParameters build() {
                return new NavigationInfoParameters(forcedRedirect);
            }
        }
    }
}
