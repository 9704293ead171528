/*
 * Mutable holder for one charging snapshot: the charging and connection flags, the remaining time
 * split into hours and minutes, the charge rate and the battery level. getTimeToFullMinutes
 * combines the two time fields, and toString prints all fields on one line.
 */
package com.cyvovik.bydautolock.model;

/**
 * 충전 상태 데이터 모델 클래스
 */
public class ChargingStatus {

    // 충전 플러그 연결 상태
    private boolean isCharging;
    private boolean isConnected;

    // 남은 충전 시간
    private int remainingHours;
    private int remainingMinutes;

    // 실시간 충전 정보
    private double chargeRate;
    private int batteryPercentage;

    public ChargingStatus() {
    }

    /**
     * 충전 중인지 여부
     */
    public boolean isCharging() {
        return isCharging;
    }

    public void setCharging(boolean charging) {
        isCharging = charging;
    }

    /**
     * 충전 케이블 연결 여부
     */
    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    /**
     * 남은 충전 시간 (시간)
     */
    public int getRemainingHours() {
        return remainingHours;
    }

    public void setRemainingHours(int remainingHours) {
        this.remainingHours = remainingHours;
    }

    /**
     * 남은 충전 시간 (분)
     */
    public int getRemainingMinutes() {
        return remainingMinutes;
    }

    public void setRemainingMinutes(int remainingMinutes) {
        this.remainingMinutes = remainingMinutes;
    }

    /**
     * 충전 속도 (kW)
     */
    public double getChargeRate() {
        return chargeRate;
    }

    public void setChargeRate(double chargeRate) {
        this.chargeRate = chargeRate;
    }

    /**
     * 현재 배터리 잔량 (%)
     */
    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    /**
     * 남은 시간을 분으로 환산
     */
    public int getTimeToFullMinutes() {
        // A negative hours or minutes value is treated as unknown and reported as -1 instead of
        // being summed.
        if (remainingHours < 0 || remainingMinutes < 0) {
            return -1;
        }
        // For example, 1 hour and 30 minutes gives 1 * 60 + 30 = 90; both fields default to 0, so
        // an unset status reports 0.
        return remainingHours * 60 + remainingMinutes;
    }

    @Override
    public String toString() {
        // Prints hours and minutes exactly as stored, without the -1 check used by
        // getTimeToFullMinutes.
        return "ChargingStatus{" +
                "isCharging=" + isCharging +
                ", isConnected=" + isConnected +
                ", remainingTime=" + remainingHours + "h " + remainingMinutes + "m" +
                ", chargeRate=" + chargeRate + "kW" +
                ", battery=" + batteryPercentage + "%" +
                '}';
    }
}
