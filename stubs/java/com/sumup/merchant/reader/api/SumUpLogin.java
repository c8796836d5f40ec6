// Stand-in for the card-reader SDK, written from this app's callers (PaymentDialog).
package com.sumup.merchant.reader.api;

public class SumUpLogin {
    final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    /**
     * The SDK's builder also takes an access token; this one carries only the affiliate key.
     */
    public static class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
