/*
 * Mutable snapshot of vehicle state: battery, range, lock state, climate, cabin temperature, gear,
 * parking brake and speed. The lock state is held as a three-value enum, and setLockState keeps a
 * boolean mirror in step with it. setLocked routes through setLockState, so the enum and the
 * mirror never disagree. isDrivingState derives a driving flag from gear and speed.
 */
package com.cyvovik.bydautolock.model;

public class VehicleStatus {
    private int batteryPercentage;
    private double drivingRange;
    private LockState lockState = LockState.UNKNOWN;
    private boolean isClimateOn;
    private boolean isLocked;
    private boolean hasClimateInfo = false; // 공조 정보 수신 여부

    private double interiorTemperature;

    /**
     * Both powerGear and epb start at -1 until set; with these defaults and speed 0.0,
     * isDrivingState returns false.
     */
    private int powerGear = -1;
    private int epb = -1;
    private double speed = 0.0;

    public VehicleStatus() {
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public double getDrivingRange() {
        return drivingRange;
    }

    public void setDrivingRange(double drivingRange) {
        this.drivingRange = drivingRange;
    }

    /**
     * 잠금 상태 3값(LOCKED / UNLOCKED / UNKNOWN).
     */
    public LockState getLockState() {
        return lockState;
    }

    public void setLockState(LockState state) {
        // A null state is stored as UNKNOWN, so getLockState never returns null.
        this.lockState = (state == null) ? LockState.UNKNOWN : state;
        // 호환용 boolean 미러(UNKNOWN → false). 새 코드는 getLockState()를 쓴다.
        this.isLocked = (this.lockState == LockState.LOCKED);
    }

    /** 잠금 상태가 UNKNOWN이 아니면 true. */
    public boolean isLockKnown() {
        return lockState != LockState.UNKNOWN;
    }

    @Deprecated
    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        // Only LOCKED or UNLOCKED can come through this setter; UNKNOWN can be set only through
        // setLockState.
        setLockState(locked ? LockState.LOCKED : LockState.UNLOCKED);
    }

    public boolean isClimateOn() {
        return isClimateOn;
    }

    public void setClimateOn(boolean climateOn) {
        isClimateOn = climateOn;
    }

    public boolean hasClimateInfo() {
        return hasClimateInfo;
    }

    public void setHasClimateInfo(boolean hasClimateInfo) {
        this.hasClimateInfo = hasClimateInfo;
    }

    public double getInteriorTemperature() {
        return interiorTemperature;
    }

    public void setInteriorTemperature(double interiorTemperature) {
        this.interiorTemperature = interiorTemperature;
    }

    public int getPowerGear() { return powerGear; }
    public void setPowerGear(int powerGear) { this.powerGear = powerGear; }

    public int getEpb() { return epb; }
    public void setEpb(int epb) { this.epb = epb; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    public boolean isDrivingState() {
        // Gear code 3 or any positive speed counts as driving; for example, gear -1 at speed 5.0
        // returns true, and gear 3 at speed 0.0 also returns true.
        return powerGear == 3 || speed > 0.0;
    }

    public enum LockState { LOCKED, UNLOCKED, UNKNOWN }

    @Override
    public String toString() {
        // Prints the boolean mirror, so an UNKNOWN lock state shows as isLocked=false; gear,
        // parking brake and speed are not included.
        return "VehicleStatus{" +
                "batteryPercentage=" + batteryPercentage + "%" +
                ", drivingRange=" + drivingRange + "km" +
                ", isLocked=" + isLocked +
                ", isClimateOn=" + isClimateOn +
                ", interiorTemp=" + interiorTemperature + "\uc9f8C" +
                '}';
    }
}
