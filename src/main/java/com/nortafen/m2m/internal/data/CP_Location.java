/*
 * Holds a place's id, name, coordinates and radius, and moves it between processes as an Android
 * Parcel or through Java serialization. Field.apply fills one property from a string value.
 * writeToParcel and the Parcel constructor share a fixed field order, and CREATOR hands the Parcel
 * route to the Android runtime. getLatLonLocation turns the coordinates into an
 * android.location.Location.
 */
package com.nortafen.m2m.internal.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.nortafen.m2m.internal.geofence.utils.StringUtil;
import android.util.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class CP_Location implements Parcelable, Serializable, Comparable<CP_Location> {
	public enum Field {
		location_id, chain_name, lat, lon;

		/**
		 * Turns the literal text "null" into a null value, but only chain_name accepts null.
		 * Parsing null throws NullPointerException for lat or lon and NumberFormatException for
		 * location_id, and malformed numbers also throw NumberFormatException.
		 */
		public void apply(String value, CP_Location loc) {
			if ( "null".equals(value) ) value = null;
			switch(this) {
				case chain_name:
					loc.name = value;
					break;
				case lat:
					loc.latitude = Double.parseDouble(value);
					break;
				case location_id:
					loc.id = Long.parseLong(value);
					break;
				case lon:
					loc.longitude = Double.parseDouble(value);
					break;
				default:
					break;
			}
		}
	}

	private static final long serialVersionUID = 8067554670286070295L;
	private static final boolean DEBUG_PARCELABLE = true;
	public static final Set<String> UNKNOWN_FIELDS =
			  new HashSet<String>();

	public long id;
	public String name;
	public double latitude;
	public double longitude;
	public int radius;

	public CP_Location() {
	}

	/**
	 * Reads and discards the leading int that writeToParcel writes when DEBUG_PARCELABLE is true,
	 * so readFromParcel starts at the id.
	 */
	public CP_Location(Parcel in) {
		if (DEBUG_PARCELABLE) {
			int type = in.readInt();
		}
		readFromParcel(in);
	}

	@Override
	public int compareTo(CP_Location another) {
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Location getLatLonLocation() {
		// Only latitude and longitude are copied; radius, id and name are not carried into the
		// Location.
		Location loc = new Location("fake");
		loc.setLatitude(this.latitude);
		loc.setLongitude(this.longitude);
		return loc;
	}

	/**
	 * Reads in the same order writeToParcel writes: id, name, latitude, longitude, radius. It does
	 * not skip the leading int itself, so the caller must consume that int first.
	 */
	public void readFromParcel(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.radius = in.readInt();
		String msg = "type_ordinal         = 0 (faked for alignment.  No idea why it works)"
				+"\n\t"+"id                   = "+id
				+"\n\t"+"name                 = "+name
				+"\n\t"+"latitude             = "+latitude
				+"\n\t"+"longitude            = "+longitude;
		Log.d("SERIALIZE", msg);
	}

	@Override
	public String toString() {
		return "CP_Location #"+id+" "+StringUtil.asLiteral(name)+", lat/long="+latitude+","+longitude;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String msg = "\n\t"+"id                   = "+id
				+"\n\t"+"name                 = "+name
				+"\n\t"+"latitude             = "+latitude
				+"\n\t"+"longitude            = "+longitude;
		Log.d("SERIALIZE", msg);
		// The Parcel constructor reads this int before readFromParcel.
		if (DEBUG_PARCELABLE) {
			dest.writeInt(0);
		}
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(this.radius);
	}

	public static final Parcelable.Creator<CP_Location> CREATOR = new Parcelable.Creator<CP_Location>() {
		@Override
		public CP_Location createFromParcel(Parcel in) {
			return new CP_Location(in);
		}

		@Override
		public CP_Location[] newArray(int size) {
			return new CP_Location[size];
		}

	};
}
