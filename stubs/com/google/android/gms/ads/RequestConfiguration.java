// Stand-in for the Google Mobile Ads SDK (an ad network, not rebuilt here) (see MobileAds).
package com.google.android.gms.ads;

public class RequestConfiguration {
    /**
     * The fields are package-private here and MobileAds reads them directly; the real class
     * exposes them through public getters.
     */
    final String maxAdContentRating;
    final int tagForUnderAgeOfConsent;

    private RequestConfiguration(String maxAdContentRating, int tagForUnderAgeOfConsent) {
        this.maxAdContentRating = maxAdContentRating;
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private String maxAdContentRating = "";
        private int tagForUnderAgeOfConsent = -1;

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(maxAdContentRating, tagForUnderAgeOfConsent);
        }
    }
}
