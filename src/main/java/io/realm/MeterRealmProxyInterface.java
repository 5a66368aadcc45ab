/*
 * Declares getter and setter pairs for a meter's id, name, logo URL and display colors, including
 * separate colors for ahead of pace and behind pace.
 */
package io.realm;

public interface MeterRealmProxyInterface {
    /**
     * meterId is a boxed Integer, so unlike the int ids in the other interfaces it can be null.
     */
    public Integer realmGet$meterId();
    public void realmSet$meterId(Integer value);
    public String realmGet$meterName();
    public void realmSet$meterName(String value);
    public String realmGet$meterSecondaryColor();
    public void realmSet$meterSecondaryColor(String value);
    public String realmGet$meterPrimaryColor();
    public void realmSet$meterPrimaryColor(String value);
    public String realmGet$meterLogoUrl();
    public void realmSet$meterLogoUrl(String value);
    public String realmGet$paceAheadColor();
    public void realmSet$paceAheadColor(String value);
    public String realmGet$paceBehindColor();
    public void realmSet$paceBehindColor(String value);
}
