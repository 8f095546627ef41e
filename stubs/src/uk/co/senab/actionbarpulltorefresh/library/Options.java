package uk.co.senab.actionbarpulltorefresh.library;

/**
 * Stand-in for ActionBar-PullToRefresh's library.Options: only the pull distance, as a fraction
 * of the layout's height, that starts a refresh (0.5 unless set).
 */
public class Options {

    final float refreshScrollDistance;

    Options(float refreshScrollDistance) {
        this.refreshScrollDistance = refreshScrollDistance;
    }

    public static class Builder {
        private float mScrollDistance = 0.5f;

        public Builder scrollDistance(float scrollDistance) {
            mScrollDistance = scrollDistance;
            return this;
        }

        public Options build() {
            return new Options(mScrollDistance);
        }
    }
}
