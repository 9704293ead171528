package com.cyvovik.bydautolock.service;

import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.cyvovik.bydautolock.storage.StorageManager;

/**
 * 상단바 간편 제어 타일 (Quick Settings Tile)
 */
public class AutoLockTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        // 화면이 펼쳐질 때 타일의 활성화 여부에 따라 아이콘 하이라이트 갱신
        StorageManager storage = new StorageManager(this);
        // The stored flag is read each time the panel opens, so the tile matches changes made
        // elsewhere in the app.
        boolean enabled = storage.isServiceEnabled();
        updateTileState(enabled);
    }

    @Override
    public void onClick() {
        super.onClick();

        // 1. 설정 마스터 스위치 토글
        StorageManager storage = new StorageManager(this);
        boolean currentState = storage.isServiceEnabled();
        boolean newState = !currentState;
        storage.setServiceEnabled(newState);

        // 2. 포그라운드 서비스 동적 시작 및 종료
        Intent intent = new Intent(this, AutoLockForegroundService.class);
        if (newState) {
            // Android 8.0 and later limit starting services from the background, so
            // startForegroundService is used there. The started service must then call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            stopService(intent);
        }

        // 3. 타일 활성화 상태 UI 갱신
        updateTileState(newState);
    }

    private void updateTileState(boolean active) {
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound. The UI update is then skipped,
        // while the saved setting stays changed.
        if (tile != null) {
            tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
