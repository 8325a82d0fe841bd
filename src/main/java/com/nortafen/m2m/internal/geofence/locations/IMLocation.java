/*
 * Holds one geofence point together with the device fix it is compared against. The fence centre
 * is kept in latitude and longitude, with a radius and opaque data bytes, while a device reading
 * goes into the user coordinates. Each constructor first fills the same defaults, then overwrites
 * them from an Android fix, from explicit fence values or from another instance. userCopy moves
 * the user coordinates into the main pair, and getLocation builds a fresh Android Location from
 * that pair. Equality looks only at the main coordinates, within a tolerance.
 */
package com.nortafen.m2m.internal.geofence.locations;

import android.location.Location;

import com.nortafen.m2m.internal.log.Log;

import java.io.Serializable;
import java.util.Date;

/**
 * The Android fix is transient, so after deserialization androidLocation is null, while the user
 * coordinates, accuracy and timestamp taken from it survive.
 */
public class IMLocation implements Serializable {
    private static final long serialVersionUID = 1721223074340225482L;
    public Double accuracy;
    public Double altitude;
    public byte[] data;
    public Date date;
    public Double distance;
    public Double latitude;
    public Double longitude;
    public IMLocationNotifier.Reaction reaction;
    public transient Location androidLocation;
    public Double userLatitude;
    public Double userLongitude;
    /**
     * -1 marks an instance with no id, and no constructor assigns it.
     */
    public long locationId = -1L;
    public long timestamp;
    public int radius;

    /**
     * The copy's main coordinates hold the device fix, so equals and getLocation then work on
     * where the user was rather than on the fence centre. The copy still shares this instance's
     * data array and Date.
     */
    public IMLocation userCopy() {
        IMLocation location = new IMLocation(this);
        location.latitude = this.userLatitude;
        location.longitude = this.userLongitude;
        return location;
    }

    /**
     * Accuracy and altitude are overwritten from the fix, but distance keeps 100000. The fix goes
     * only into the user coordinates, so latitude and longitude stay 0.0.
     */
    public IMLocation(Location androidLocation) {
        this.longitude = Double.valueOf(0.0d);
        this.latitude = Double.valueOf(0.0d);
        this.userLongitude = Double.valueOf(0.0d);
        this.userLatitude = Double.valueOf(0.0d);
        this.accuracy = Double.valueOf(100000.0d);
        this.altitude = Double.valueOf(100000.0d);
        this.distance = Double.valueOf(100000.0d);
        this.timestamp = 0;
        this.radius = 0;
        this.reaction = IMLocationNotifier.Reaction.NONE;
        this.date = new Date();
        this.userLongitude = Double.valueOf(androidLocation.getLongitude());
        this.userLatitude = Double.valueOf(androidLocation.getLatitude());
        this.accuracy = Double.valueOf(androidLocation.getAccuracy());
        this.altitude = Double.valueOf(androidLocation.getAltitude());
        this.timestamp = androidLocation.getTime();
        this.androidLocation = androidLocation;
    }

    /**
     * Centre and radius come from the caller, and the user coordinates stay 0.0. The data array is
     * kept by reference, not copied.
     */
    public IMLocation(double latitude, double longitude, int radius, byte[] data) {
        this.longitude = Double.valueOf(0.0d);
        this.latitude = Double.valueOf(0.0d);
        this.userLongitude = Double.valueOf(0.0d);
        this.userLatitude = Double.valueOf(0.0d);
        this.accuracy = Double.valueOf(100000.0d);
        this.altitude = Double.valueOf(100000.0d);
        this.distance = Double.valueOf(100000.0d);
        this.timestamp = 0;
        this.radius = 0;
        this.reaction = IMLocationNotifier.Reaction.NONE;
        this.date = new Date();
        this.data = data;
        this.latitude = Double.valueOf(latitude);
        this.longitude = Double.valueOf(longitude);
        this.radius = radius;
    }

    /**
     * data, date and androidLocation are copied as references, so both instances share one byte
     * array, Date and Android fix. A change made to that array or Date shows through both. A null
     * argument leaves every field at its default and only logs.
     */
    public IMLocation(IMLocation location) {
        this.longitude = Double.valueOf(0.0d);
        this.latitude = Double.valueOf(0.0d);
        this.userLongitude = Double.valueOf(0.0d);
        this.userLatitude = Double.valueOf(0.0d);
        this.accuracy = Double.valueOf(100000.0d);
        this.altitude = Double.valueOf(100000.0d);
        this.distance = Double.valueOf(100000.0d);
        this.timestamp = 0;
        this.radius = 0;
        this.reaction = IMLocationNotifier.Reaction.NONE;
        this.date = new Date();
        if (location != null) {
            this.longitude = location.getLongitude();
            this.latitude = location.getLatitude();
            this.altitude = location.getAltitude();
            this.userLongitude = location.getUserLongitude();
            this.userLatitude = location.getUserLatitude();
            this.accuracy = location.getAccuracy();
            this.distance = location.getDistance();
            this.reaction = location.getReaction();
            this.data = location.getData();
            this.date = location.getDate();
            this.timestamp = location.timestamp;
            this.radius = location.radius;
            this.androidLocation = location.androidLocation;
            return;
        }
        Log.GEO.d("IMLOCATION", "IMLocation is null");
    }

    public Double getAccuracy() {
        return this.accuracy;
    }

    public Double getAltitude() {
        return this.altitude;
    }

    public byte[] getData() {
        return this.data;
    }

    public Date getDate() {
        return this.date;
    }

    public Double getDistance() {
        return this.distance;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    /**
     * Reads the main coordinates, not the user pair. On an instance built from a fix it therefore
     * gives 0.0, 0.0 unless userCopy or the setters put the fix there. Accuracy narrows to float,
     * and distance, radius and reaction are not carried over.
     */
    public Location getLocation() {
        Location location = new Location("inMarket GeoFencing");
        location.setLongitude(this.longitude.doubleValue());
        location.setLatitude(this.latitude.doubleValue());
        location.setAccuracy(this.accuracy.floatValue());
        location.setAltitude(this.altitude.doubleValue());
        location.setTime(this.timestamp);
        return location;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public IMLocationNotifier.Reaction getReaction() {
        return this.reaction;
    }

    public Double getUserLatitude() {
        return this.userLatitude;
    }

    public Double getUserLongitude() {
        return this.userLongitude;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setReaction(IMLocationNotifier.Reaction reaction) {
        this.reaction = reaction;
    }

    public void setUserLatitude(Double userLatitude) {
        this.userLatitude = userLatitude;
    }

    public void setUserLongitude(Double userLongitude) {
        this.userLongitude = userLongitude;
    }

    // Two locations are equal when their coordinates match within a small tolerance.
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj == null) {
            return false;
        }
        if (obj instanceof IMLocation) {
            IMLocation location = (IMLocation) obj;
            Double otherLongitude = location.getLongitude();
            Double otherLatitude = location.getLatitude();
            // Each axis must differ by less than 1e-10 degrees. For example, 40.0 and
            // 40.00000000005 differ by 5e-11 and match, while 40.0 and 40.0000000002 differ by
            // 2e-10 and do not. A null coordinate on this instance gives false.
            if (this.longitude == null || Math.abs(otherLongitude.doubleValue() - this.longitude.doubleValue()) >= 1.0E-10d || this.latitude == null || Math.abs(otherLatitude.doubleValue() - this.latitude.doubleValue()) >= 1.0E-10d) {
                isEqual = false;
            } else {
                isEqual = true;
            }
        }
        return isEqual;
    }

    // Locations equal within the tolerance can differ in their coordinates' bits, so all share one
    // hash, which keeps hashCode consistent with equals.
    @Override
    public int hashCode() {
        return 0;
    }
}
