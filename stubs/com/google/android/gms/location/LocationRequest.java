// Stand-in for Play services' LocationRequest: the interval and distance go on to the system's
// location manager; batching and the wait for accuracy are the fused provider's own, so the
// stand-in takes them and leaves them.
package com.google.android.gms.location;

public final class LocationRequest {
    final long intervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(Builder b) {
        intervalMillis = b.intervalMillis;
        minUpdateDistanceMeters = b.minUpdateDistanceMeters;
    }

    public static final class Builder {
        private long intervalMillis;
        private float minUpdateDistanceMeters;

        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setIntervalMillis(long millis) {
            intervalMillis = millis;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minUpdateDistanceMeters = meters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
