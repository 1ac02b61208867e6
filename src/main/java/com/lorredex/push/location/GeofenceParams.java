package com.lorredex.push.location;

/**
 * Built through Builder. Fields left unset stay 0, and id stays null when setCenter was never
 * called.
 */
public class GeofenceParams {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final int radius;
    private final long expire;

    /**
     * The builder's values are copied, so later builder changes do not affect this object.
     */
    private GeofenceParams(Builder builder) {
        this.id = builder.id;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.radius = builder.radius;
        this.expire = builder.expire;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // In meters.
    public int getRadius() {
        return radius;
    }

    // Absolute time in epoch milliseconds.
    public long getExpire() {
        return expire;
    }

    public static class Builder {
        private String id;
        private double latitude;
        private double longitude;
        private int radius;
        private long expire;

        public Builder setCenter(String id, double latitude, double longitude) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder setExpire(long expire) {
            this.expire = expire;
            return this;
        }

        /**
         * No value is checked. Each call gives a separate object.
         */
        public GeofenceParams build() {
            return new GeofenceParams(this);
        }
    }
}
