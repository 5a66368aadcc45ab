/*
 * Declares paired getters and setters for a check-in record's fields, which link to Event and User
 * objects rather than storing their ids.
 */
package io.realm;

import com.ellarel.api.models.Event;
import com.ellarel.api.models.User;

public interface CheckinRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    /**
     * Double is boxed, so check-in and check-out times may be null, unlike the primitive int id.
     */
    public Double realmGet$checkinTime();
    public void realmSet$checkinTime(Double value);
    public Double realmGet$checkoutTime();
    public void realmSet$checkoutTime(Double value);
    public Event realmGet$event();
    public void realmSet$event(Event value);
    public User realmGet$user();
    public void realmSet$user(User value);
    public String realmGet$checkInType();
    public void realmSet$checkInType(String value);
    public String realmGet$checkOutType();
    public void realmSet$checkOutType(String value);
}
