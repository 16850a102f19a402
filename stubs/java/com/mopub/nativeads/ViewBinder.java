// Stand-in for MoPub's ViewBinder (the stand-in ad rows are built in code).
package com.mopub.nativeads;

public class ViewBinder {
    public static class Builder {
        /**
         * The layout and every view id are ignored.
         */
        public Builder(int layoutId) {
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
