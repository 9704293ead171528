package com.cyvovik.bydautolock.model;

/**
 * 전비(Energy Consumption) 데이터 모델 클래스
 */
public class EnergyConsumption {

    // 누적 주행거리
    private double odometer; // km

    // 실시간 전력 소비
    private double instantPower; // W

    // 평균 전비
    private String avgEnergyConsumption;

    // 최근 50km 구간의 전비
    private String recent50kmEnergy;

    public EnergyConsumption() {
    }

    /**
     * 누적 주행거리 (km)
     */
    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    /**
     * 실시간 전력 소비 (W)
     */
    public double getInstantPower() {
        return instantPower;
    }

    public void setInstantPower(double instantPower) {
        this.instantPower = instantPower;
    }

    /**
     * 평균 전비
     */
    public String getAvgEnergyConsumption() {
        return avgEnergyConsumption;
    }

    /**
     * The value is stored as text and printed unchanged. Nothing here parses it or attaches a
     * unit.
     */
    public void setAvgEnergyConsumption(String avgEnergyConsumption) {
        this.avgEnergyConsumption = avgEnergyConsumption;
    }

    /**
     * 최근 50km 전비
     */
    public String getRecent50kmEnergy() {
        return recent50kmEnergy;
    }

    public void setRecent50kmEnergy(String recent50kmEnergy) {
        this.recent50kmEnergy = recent50kmEnergy;
    }

    @Override
    public String toString() {
        // The km and W units are appended here. The two consumption strings are quoted as they are
        // and print as null if never set.
        return "EnergyConsumption{" +
                "odometer=" + odometer + "km" +
                ", instantPower=" + instantPower + "W" +
                ", avgConsumption='" + avgEnergyConsumption + '\'' +
                ", recent50km='" + recent50kmEnergy + '\'' +
                '}';
    }
}
