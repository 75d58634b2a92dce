// Stand-in for the Twitter SDK: the tweets of a curated collection.
package com.twitter.sdk.android.tweetui;

public class CollectionTimeline extends ApiTimeline {
    CollectionTimeline(Long collectionId) {
        super("collections/entries.json?id=custom-" + collectionId + "&count=30");
    }

    public static class Builder {
        private Long collectionId;

        public Builder id(Long collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        public CollectionTimeline build() {
            return new CollectionTimeline(collectionId);
        }
    }
}
