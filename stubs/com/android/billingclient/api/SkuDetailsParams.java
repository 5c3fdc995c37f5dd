/*
 * Unlike Play Billing, build here accepts an unset type or product list.
 */
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's product details query. */
public final class SkuDetailsParams {
    final String type;
    final List<String> skus;

    SkuDetailsParams(String type, List<String> skus) {
        this.type = type;
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String type;
        private List<String> skus;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skus);
        }
    }
}
