/*
 * Declares getter and setter pairs for a location's id, title, coordinates and postal address
 * fields, plus a check-in radius.
 */
package io.realm;

public interface LocationRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    /**
     * Longitude and latitude are primitive doubles, so neither can be null.
     */
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public String realmGet$streetAddress1();
    public void realmSet$streetAddress1(String value);
    public String realmGet$streetAddress2();
    public void realmSet$streetAddress2(String value);
    public String realmGet$cityAddress();
    public void realmSet$cityAddress(String value);
    public String realmGet$stateAddress();
    public void realmSet$stateAddress(String value);
    public String realmGet$postalCode();
    public void realmSet$postalCode(String value);
    /**
     * Integer is boxed, so the check-in radius may be null, unlike the coordinates or the id.
     */
    public Integer realmGet$checkInRadius();
    public void realmSet$checkInRadius(Integer value);
}
