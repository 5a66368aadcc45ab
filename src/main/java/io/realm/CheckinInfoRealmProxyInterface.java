/*
 * Declares a getter and setter pair for each of six fields of a check-in summary, with each
 * getter's return type matching its setter's parameter type.
 */
package io.realm;

public interface CheckinInfoRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$currentCheckinCount();
    public void realmSet$currentCheckinCount(int value);
    public int realmGet$requiredCheckins();
    public void realmSet$requiredCheckins(int value);
    public int realmGet$pace();
    public void realmSet$pace(int value);
    public boolean realmGet$onProbation();
    public void realmSet$onProbation(boolean value);
}
