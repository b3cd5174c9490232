/*
 * Plain mutable holder for one location report: a device IMEI, an error code and text, a
 * timestamp, position fields (latitude, longitude, altitude, speed, heading, accuracy), satellite
 * count, signal, source and battery values, and an optional LocationAddress. Every field is read
 * and written only through its own getter and setter, with no checks or conversions, so the value
 * read back is exactly the one last set. Fields never set keep the Java defaults: 0 for the
 * numeric fields and null for the strings and the address.
 */
package com.dorlavo.gpsonlineloc.location.service;

/**
 * No constructor is declared, so instances start empty and are filled field by field through the
 * setters.
 */
public class LocationResult {
    private String mImei;
    private int mErrCode;
    private String mErrInfo;

    /**
     * Stored as a long with no range rule; the class never generates or checks it.
     */
    private long mId;
    private double mLatitude;
    private double mLongitude;
    /**
     * The time is kept as a String, and no format is parsed or enforced here.
     */
    private String mTime;
    private int mSatelliteNumber;
    private double mSpeed;
    private double mHeading;
    private double mAltitude;
    private double mAccuracy;
    private int mSignalStrength;
    private int mSource;
    private int mBattery;

    /**
     * Stays null until setAddress is called, so readers of getAddress must handle a missing
     * address.
     */
    private LocationAddress mAddress;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        this.mTime = time;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String imei) {
        this.mImei = imei;
    }

    public int getErrCode() {
        return mErrCode;
    }

    public void setErrCode(int errCode) {
        this.mErrCode = errCode;
    }

    public String getErrInfo() {
        return mErrInfo;
    }

    public void setErrInfo(String errInfo) {
        this.mErrInfo = errInfo;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        this.mAltitude = altitude;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public void setSpeed(double speed) {
        this.mSpeed = speed;
    }

    public double getHeading() {
        return mHeading;
    }

    public void setHeading(double heading) {
        this.mHeading = heading;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(double accuracy) {
        this.mAccuracy = accuracy;
    }

    public int getSatelliteNumber() {
        return mSatelliteNumber;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.mSatelliteNumber = satelliteNumber;
    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int source) {
        this.mSource = source;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        this.mBattery = battery;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.mSignalStrength = signalStrength;
    }

    public LocationAddress getAddress() {
        return mAddress;
    }

    public void setAddress(LocationAddress address) {
        this.mAddress = address;
    }
}
