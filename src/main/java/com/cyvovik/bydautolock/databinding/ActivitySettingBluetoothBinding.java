/*
 * Holds typed references to the six required views of the activity_setting_bluetooth layout, whose
 * root is a ScrollView. The inflate overloads build the tree and pass it to bind. bind finds each
 * child by id and either returns a complete binding or throws, naming the first id it could not
 * find.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

public final class ActivitySettingBluetoothBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ScrollView; bind fills it by casting the view it was given.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnNextThreshold;

  @NonNull
  public final MaterialButton btnScanToggle;

  @NonNull
  public final RecyclerView rvBleDevices;

  @NonNull
  public final Spinner spVinSelector;

  @NonNull
  public final TextView tvActiveDeviceInfo;

  @NonNull
  public final TextView tvScanHeader;

  private ActivitySettingBluetoothBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnNextThreshold, @NonNull MaterialButton btnScanToggle,
      @NonNull RecyclerView rvBleDevices, @NonNull Spinner spVinSelector,
      @NonNull TextView tvActiveDeviceInfo, @NonNull TextView tvScanHeader) {
    this.rootView = rootView;
    this.btnNextThreshold = btnNextThreshold;
    this.btnScanToggle = btnScanToggle;
    this.rvBleDevices = rvBleDevices;
    this.spVinSelector = spVinSelector;
    this.tvActiveDeviceInfo = tvActiveDeviceInfo;
    this.tvScanHeader = tvScanHeader;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater; the optional parent only shapes layout params, and
    // attachToParent decides below whether addView runs.
    View root = inflater.inflate(R.layout.activity_setting_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBluetoothBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the error path can name it.
    int id;
    missingId: {
      // First in the order, so a missing btn_next_threshold is reported before any other missing
      // view, for example ahead of an absent tv_scan_header.
      id = R.id.btn_next_threshold;
      MaterialButton btnNextThreshold = ViewBindings.findChildViewById(rootView, id);
      if (btnNextThreshold == null) {
        break missingId;
      }

      id = R.id.btn_scan_toggle;
      MaterialButton btnScanToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnScanToggle == null) {
        break missingId;
      }

      id = R.id.rv_ble_devices;
      RecyclerView rvBleDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvBleDevices == null) {
        break missingId;
      }

      id = R.id.sp_vin_selector;
      Spinner spVinSelector = ViewBindings.findChildViewById(rootView, id);
      if (spVinSelector == null) {
        break missingId;
      }

      id = R.id.tv_active_device_info;
      TextView tvActiveDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveDeviceInfo == null) {
        break missingId;
      }

      id = R.id.tv_scan_header;
      TextView tvScanHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvScanHeader == null) {
        break missingId;
      }

      // Reached only when all six lookups found their views; a root that is not a ScrollView makes
      // the cast throw ClassCastException.
      return new ActivitySettingBluetoothBinding((ScrollView) rootView, btnNextThreshold,
          btnScanToggle, rvBleDevices, spVinSelector, tvActiveDeviceInfo, tvScanHeader);
    }
    // Resolves the integer id to its package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
