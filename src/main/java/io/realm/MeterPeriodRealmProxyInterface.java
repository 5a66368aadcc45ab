/*
 * Declares getter and setter pairs for one period of a meter, covering its day counts, ids tying
 * it to a meter and period, a requirement and three timestamps held as longs.
 */
package io.realm;

public interface MeterPeriodRealmProxyInterface {
    public int realmGet$daysFromStart();
    public void realmSet$daysFromStart(int value);
    public int realmGet$daysTotal();
    public void realmSet$daysTotal(int value);
    public int realmGet$meterId();
    public void realmSet$meterId(int value);
    /**
     * Requirement is the only boxed field here, so it alone can be null.
     */
    public Integer realmGet$requirement();
    public void realmSet$requirement(Integer value);
    public int realmGet$periodId();
    public void realmSet$periodId(int value);
    public int realmGet$meterPeriodId();
    public void realmSet$meterPeriodId(int value);
    public long realmGet$startDate();
    public void realmSet$startDate(long value);
    public long realmGet$endDate();
    public void realmSet$endDate(long value);
    public long realmGet$paceEndDate();
    public void realmSet$paceEndDate(long value);
}
