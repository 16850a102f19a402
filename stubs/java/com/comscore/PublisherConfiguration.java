// Stand-in for comScore's PublisherConfiguration.
package com.comscore;

public class PublisherConfiguration {
    public static class Builder {
        /**
         * The secret is discarded; comScore's builder keeps it for the configuration.
         */
        public Builder publisherSecret(String secret) {
            return this;
        }

        public Builder publisherId(String id) {
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration();
        }
    }
}
