package com.cyvovik.bydautolock.log;

/**
 * 로그 라인을 성격으로 분류한다.
 * 메시지의 한국어 키워드로 결정 — 분류 기준: 네트워크 / 동작 / 시스템 / 신호 / 기타.
 */
public enum LogCategory {
    NETWORK("네트워크", 0xFF2F6BFF), // 파랑
    ACTION("동작", 0xFF1FAE43),    // 초록
    SYSTEM("시스템", 0xFF9698A2),    // 회색
    SIGNAL("신호", 0xFFFBC02D),    // 노랑
    /**
     * OTHER uses the same grey as SYSTEM, so the two cannot be told apart by colour.
     */
    OTHER("기타", 0xFF9698A2);

    public final String label;
    public final int color;

    LogCategory(String label, int color) {
        this.label = label;
        this.color = color;
    }

    /**
     * Checks run NETWORK, ACTION, SYSTEM, SIGNAL in that order, and the first group with a
     * matching keyword wins. Null and unmatched messages give OTHER. Moving a check changes the
     * category of messages whose keywords appear in more than one group.
     */
    public static LogCategory of(String m) {
        if (m == null) return OTHER;
        // 네트워크 — 조회/세션/로그인/폴링/재시도 등. 먼저 검사하므로 겹치는 키워드는 여기로 분류된다.
        if (any(m, "상태 조회", "1033", "세션", "로그인", "폴링", "프리페치", "새로고침", "혼잡",
                "재시도", "네트워크")) return NETWORK;
        // 동작 — 차량에 주는 명령과 그 결과.
        if (any(m, "잠금", "잠김", "해제", "열림", "도어", "에어컨", "명령", "위젯",
                "성공 알림", "워크어웨이", "건너뜀", "이미 ")) return ACTION;
        // 시스템 — 검증/주입/설정/온보딩/서비스/로그 기록
        if (any(m, "검증", "주입", "설정", "온보딩", "화면", "서비스", "워치독", "절전", "로그 기록",
                "토글")) return SYSTEM;
        // 신호 — RSSI/BLE/거리 변화/주행/모션 등 자동 잠금 판단 입력.
        if (any(m, "RSSI", "BLE", "신호", "가까워", "멀어", "근접", "주행", "스캔", "걸음", "모션", "대상 차량")) return SIGNAL;
        return OTHER;
    }

    private static boolean any(String m, String... kw) {
        for (String k : kw) if (m.contains(k)) return true;
        return false;
    }
}
