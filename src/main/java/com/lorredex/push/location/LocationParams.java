package com.lorredex.push.location;

/**
 * Built through Builder. An unset interval and distance stay 0, and an unset accuracy stays null.
 */
public class LocationParams {
    private final long interval;
    private final float distance;
    private final LocationAccuracy accuracy;

    /**
     * The values are copied, so changing the builder afterwards does not change this object.
     */
    private LocationParams(Builder builder) {
        this.interval = builder.interval;
        this.distance = builder.distance;
        this.accuracy = builder.accuracy;
    }

    // In milliseconds.
    public long getInterval() {
        return interval;
    }

    // In meters.
    public float getDistance() {
        return distance;
    }

    public LocationAccuracy getAccuracy() {
        return accuracy;
    }

    public static class Builder {
        private long interval;
        private float distance;
        private LocationAccuracy accuracy;

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setDistance(float distance) {
            this.distance = distance;
            return this;
        }

        public Builder setAccuracy(LocationAccuracy accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public LocationParams build() {
            return new LocationParams(this);
        }
    }
}
