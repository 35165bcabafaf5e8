// Stand-in for the MoPub native ads SDK (com.mopub.nativeads.ViewBinder): the layout of an ad row
// and the ids of its parts, built with ViewBinder.Builder. No ad ever fills, so no row is ever
// bound and the ids are not kept.
package com.mopub.nativeads;

public class ViewBinder {

    public static class Builder {

        public Builder(int layoutId) {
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

        public Builder addExtra(String key, int id) {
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
