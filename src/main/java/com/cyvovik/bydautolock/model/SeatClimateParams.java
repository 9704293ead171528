/*
 * Builds the parameter set for one remote seat-heat, seat-ventilation or steering-wheel-heat
 * request. Each static factory starts from the field defaults, then sets chairType and the one or
 * two fields for its target. All other fields keep their defaults. toMap then flattens every field
 * into an insertion-ordered map under fixed key names.
 */
package com.cyvovik.bydautolock.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 시트 열선/통풍 원격 제어 파라미터.
 */
public class SeatClimateParams {

    private String chairType; // 1=운전석, 2=조수석, 5=스티어링휠
    /**
     * The factories never change remoteMode, so every request built through them carries 1 unless
     * setRemoteMode is called.
     */
    private int remoteMode = 1;

    /**
     * These defaults still apply to the side a factory does not target: driver(...) still sends
     * copilotHeat 3 and copilotVentilation 0, and copilot(...) still sends mainHeat 3.
     */
    private int mainHeat = 3;
    private int mainVentilation = 0;
    private int copilotHeat = 3;
    private int copilotVentilation = 0;

    private int lrSeatHeatState = 0;
    private int lrSeatVentilationState = 0;
    private int rrSeatHeatState = 0;
    private int rrSeatVentilationState = 0;
    /**
     * The default 3 is the same value that steeringWheel(false) writes, so driver and copilot
     * requests also carry the steering wheel as 3.
     */
    private int steeringWheelHeatState = 3;

    public static SeatClimateParams driver(int heatLevel, int ventilationLevel) {
        SeatClimateParams p = new SeatClimateParams();
        p.chairType = "1";
        // Levels are passed through unchecked, so any int is accepted.
        p.mainHeat = heatLevel;
        p.mainVentilation = ventilationLevel;
        return p;
    }

    public static SeatClimateParams copilot(int heatLevel, int ventilationLevel) {
        SeatClimateParams p = new SeatClimateParams();
        p.chairType = "2";
        p.copilotHeat = heatLevel;
        p.copilotVentilation = ventilationLevel;
        return p;
    }

    /** 스티어링휠 열선: on → steeringWheelHeatState=1, off → 3 */
    public static SeatClimateParams steeringWheel(boolean on) {
        SeatClimateParams p = new SeatClimateParams();
        p.chairType = "5";
        p.steeringWheelHeatState = on ? 1 : 3;
        return p;
    }

    public String getChairType() { return chairType; }
    public void setChairType(String chairType) { this.chairType = chairType; }
    public int getRemoteMode() { return remoteMode; }
    public void setRemoteMode(int remoteMode) { this.remoteMode = remoteMode; }
    public int getMainHeat() { return mainHeat; }
    public void setMainHeat(int mainHeat) { this.mainHeat = mainHeat; }
    public int getMainVentilation() { return mainVentilation; }
    public void setMainVentilation(int mainVentilation) { this.mainVentilation = mainVentilation; }
    public int getCopilotHeat() { return copilotHeat; }
    public void setCopilotHeat(int copilotHeat) { this.copilotHeat = copilotHeat; }
    public int getCopilotVentilation() { return copilotVentilation; }
    public void setCopilotVentilation(int copilotVentilation) { this.copilotVentilation = copilotVentilation; }
    public int getLrSeatHeatState() { return lrSeatHeatState; }
    public void setLrSeatHeatState(int s) { this.lrSeatHeatState = s; }
    public int getLrSeatVentilationState() { return lrSeatVentilationState; }
    public void setLrSeatVentilationState(int s) { this.lrSeatVentilationState = s; }
    public int getRrSeatHeatState() { return rrSeatHeatState; }
    public void setRrSeatHeatState(int s) { this.rrSeatHeatState = s; }
    public int getRrSeatVentilationState() { return rrSeatVentilationState; }
    public void setRrSeatVentilationState(int s) { this.rrSeatVentilationState = s; }
    public int getSteeringWheelHeatState() { return steeringWheelHeatState; }
    public void setSteeringWheelHeatState(int s) { this.steeringWheelHeatState = s; }

    /** 필드를 순서 있는 맵으로 변환. chairType은 null이면 생략. */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the put order, so the keys come out in the order they are written
        // below.
        Map<String, Object> m = new LinkedHashMap<>();
        // An instance made with the no-arg constructor has a null chairType, so its map has no
        // chairType key.
        if (chairType != null) m.put("chairType", chairType);
        m.put("remoteMode", remoteMode);
        m.put("mainHeat", mainHeat);
        m.put("mainVentilation", mainVentilation);
        m.put("copilotHeat", copilotHeat);
        m.put("copilotVentilation", copilotVentilation);
        m.put("lrSeatHeatState", lrSeatHeatState);
        m.put("lrSeatVentilationState", lrSeatVentilationState);
        m.put("rrSeatHeatState", rrSeatHeatState);
        m.put("rrSeatVentilationState", rrSeatVentilationState);
        m.put("steeringWheelHeatState", steeringWheelHeatState);
        return m;
    }
}
