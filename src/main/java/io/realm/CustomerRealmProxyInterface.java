/*
 * Declares a getter and setter pair for a customer's id, uuid, name and a set of color fields,
 * each color held as a String, with every setter taking the type its getter returns.
 */
package io.realm;

public interface CustomerRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    /**
     * The uuid is a String kept alongside the int id, so each customer carries two separate
     * identifiers.
     */
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$customerName();
    public void realmSet$customerName(String value);
    /**
     * Colors are plain Strings, so this interface enforces no color format, and any parsing is
     * left to code that reads these values.
     */
    public String realmGet$primaryColor();
    public void realmSet$primaryColor(String value);
    public String realmGet$darkPrimaryColor();
    public void realmSet$darkPrimaryColor(String value);
    public String realmGet$lightPrimaryColor();
    public void realmSet$lightPrimaryColor(String value);
    public String realmGet$accentColor();
    public void realmSet$accentColor(String value);
    public String realmGet$darkAccentColor();
    public void realmSet$darkAccentColor(String value);
    public String realmGet$lightAccentColor();
    public void realmSet$lightAccentColor(String value);
    public String realmGet$primaryTextColor();
    public void realmSet$primaryTextColor(String value);
    public String realmGet$secondaryTextColor();
    public void realmSet$secondaryTextColor(String value);
    public String realmGet$disabledTextColor();
    public void realmSet$disabledTextColor(String value);
    public String realmGet$dividerColor();
    public void realmSet$dividerColor(String value);
    public String realmGet$primaryBackgroundColor();
    public void realmSet$primaryBackgroundColor(String value);
}
