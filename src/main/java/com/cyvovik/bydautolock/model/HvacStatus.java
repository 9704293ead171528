/*
 * Plain holder for climate readings and settings: the cabin, outside and target temperatures, the
 * AC on flag, the fan level and two integer mode codes. The mode codes are stored raw, and only
 * toString turns them into names.
 */
package com.cyvovik.bydautolock.model;

public class HvacStatus {
    /**
     * Temperatures are doubles set by the caller; no unit conversion or range check happens in
     * this class.
     */
    private double interiorTemperature;
    private double exteriorTemperature;
    private double targetTemperature;
    private boolean isAcOn;
    private int windLevel;
    private int cycleMode; // 2=INTERNAL, 그 외=EXTERNAL
    private int airConditioningMode; // 1=AUTO, 2=MANUAL

    public double getInteriorTemperature() {
        return interiorTemperature;
    }

    public void setInteriorTemperature(double interiorTemperature) {
        this.interiorTemperature = interiorTemperature;
    }

    public double getExteriorTemperature() {
        return exteriorTemperature;
    }

    public void setExteriorTemperature(double exteriorTemperature) {
        this.exteriorTemperature = exteriorTemperature;
    }

    public double getTargetTemperature() {
        return targetTemperature;
    }

    public void setTargetTemperature(double targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    public boolean isAcOn() {
        return isAcOn;
    }

    public void setAcOn(boolean acOn) {
        isAcOn = acOn;
    }

    public int getWindLevel() {
        return windLevel;
    }

    public void setWindLevel(int windLevel) {
        this.windLevel = windLevel;
    }

    public int getCycleMode() {
        return cycleMode;
    }

    public void setCycleMode(int cycleMode) {
        this.cycleMode = cycleMode;
    }

    public int getAirConditioningMode() {
        return airConditioningMode;
    }

    public void setAirConditioningMode(int airConditioningMode) {
        this.airConditioningMode = airConditioningMode;
    }

    @Override
    public String toString() {
        return "HvacStatus{" +
                "interiorTemp=" + interiorTemperature + "\uc9f8C" +
                ", exteriorTemp=" + exteriorTemperature + "\uc9f8C" +
                ", targetTemp=" + targetTemperature + "\uc9f8C" +
                ", isAcOn=" + isAcOn +
                ", windLevel=" + windLevel +
                ", cycleMode=" + (cycleMode == 2 ? "INTERNAL" : "EXTERNAL") +
                ", airConditioningMode=" + (airConditioningMode == 1 ? "AUTO" :
                        airConditioningMode == 2 ? "MANUAL" : "UNKNOWN") +
                '}';
    }
}
