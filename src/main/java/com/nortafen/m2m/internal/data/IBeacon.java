/*
 * Represents one beacon sighting: proximity UUID, major, minor and MAC address, plus signal
 * readings, a timestamp and a count, and is Serializable for storage. The copy constructors take
 * identity and signal fields from either this class or the radiusnetworks IBeacon. They upper-case
 * the UUID, so UUIDs set that way match regardless of input case. equals and hashCode use the same
 * four identity fields, so two sightings of one beacon with different rssi compare equal.
 */
package com.nortafen.m2m.internal.data;

import java.io.Serializable;

public class IBeacon implements Serializable {
	private static final long serialVersionUID = 6177104401823400603L;

	private String proximityUuid;
	private int major;
	private int minor;
	private int txPower;
	private int rssi;
	private String macAddress;
	private long timestamp;
	private long count;

	/**
	 * proximityUuid and macAddress stay null here, so hashCode and equals throw
	 * NullPointerException until both are set.
	 */
	public IBeacon() {
		this.major = -1;
		this.minor = -1;
		this.count = 1;
	}

	/**
	 * Unlike the other copy constructor, this one leaves count at 0 and copies no timestamp. The
	 * source's UUID must be non-null.
	 */
	public IBeacon(IBeacon source) {
		this.proximityUuid = source.getProximityUuid().toUpperCase();
		this.major = source.getMajor();
		this.minor = source.getMinor();
		this.txPower = source.getTxPower();
		this.rssi = source.getRssi();
		this.macAddress = source.getMacAddress();
	}

	public IBeacon(com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon source) {
		this.proximityUuid = source.getProximityUuid().toUpperCase();
		this.major = source.getMajor();
		this.minor = source.getMinor();
		this.txPower = source.getTxPower();
		this.rssi = source.getRssi();
		this.macAddress = source.getMacAddress();
		this.count = 1;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retVal = false;
		// Comparing hash codes first rejects most mismatches cheaply before the field-by-field
		// check.
		if (obj instanceof IBeacon && obj.hashCode() == this.hashCode()) {
			IBeacon castedObj = (IBeacon) obj;
			retVal = castedObj.getMajor() == this.getMajor()
					&& castedObj.getMinor() == this.getMinor()
					&& castedObj.getProximityUuid().equals(this.getProximityUuid())
					&& castedObj.getMacAddress().equals(this.getMacAddress());
		}
		return retVal;
	}

	public long getCount() {
		return count;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getRssi() {
		return rssi;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getTxPower() {
		return txPower;
	}

	@Override
	public int hashCode() {
		// XOR of the identity fields. For example, major 1 and minor 1 cancel out (1^1 = 0), so
		// such collisions are left for equals to separate.
		return this.proximityUuid.hashCode() ^ major ^ minor
				^ this.macAddress.hashCode();
	}

	public void setCount(long count) {
		this.count = count;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public void setProximityUuid(String proximityUuid) {
		this.proximityUuid = proximityUuid.toUpperCase();
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	@Override
	public String toString() {
		return "i.b{" + proximityUuid + "-" + major + "-" + minor + "-" + macAddress + "}";
	}

	public enum Field {
		proximity_uuid, major, minor;

		public void apply(String value, IBeacon bcn) {
			if ("null".equals(value)) value = null;
			switch (this) {
				case major:
					// Parsed as long then cast, so 65535 fits, while a value above
					// Integer.MAX_VALUE wraps instead of throwing.
					bcn.major = (int) Long.parseLong(value);
					break;
				case minor:
					bcn.minor = (int) Long.parseLong(value);
					break;
				case proximity_uuid:
					// Upper-cased as setProximityUuid does; "null" stays null.
					bcn.proximityUuid = value == null ? null : value.toUpperCase();
					break;
				default:
					break;

			}
		}
	}
}
