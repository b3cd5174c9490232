/*
 * Plain mutable holder for one address: a long id and seven string parts. Each part has a getter
 * and a setter that store the value as given, with no checks.
 */
package com.dorlavo.gpsonlineloc.location.service;

/**
 * The reverse-geocoded address of one coord row; id is that row's id.
 */
public class LocationAddress {
    /**
     * Stays 0, and the strings stay null, until their setters are called.
     */
    private long id;
    private String country;
    private String province;
    private String city;
    private String district;
    private String streetName;
    private String streetNumber;
    private String sematic;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getSematic() {
        return sematic;
    }

    public void setSematic(String sematic) {
        this.sematic = sematic;
    }
}
