/*
 * Gives typed, non-null access to the views of the activity_main layout, so callers reach each
 * widget without repeated id lookups. A caller can use either inflate overload, which inflates the
 * layout and passes the new root to bind. A caller can also hand an already inflated root straight
 * to bind. bind looks up every required id beneath that root in a fixed order and builds the
 * object only when all are found; otherwise it throws, naming the first absent id. The root must
 * be a DrawerLayout, and the object keeps no state beyond the view references it was built with.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

/**
 * Implements ViewBinding so generic code can get the root through getRoot. Every public field is
 * final and set once by the private constructor. Only bind calls that constructor, after
 * confirming each view exists, so no field is null once an instance exists.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The view the binding was built from and the value getRoot returns. It is the same object as
   * drawerLayout, because bind casts the root instead of looking it up as a child.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Like every public field below, this is a direct reference into the inflated hierarchy rather
   * than a copy, so changes made through it appear on that hierarchy.
   */
  @NonNull
  public final LinearLayout badgeVehicleState;

  @NonNull
  public final MaterialButton btnAcToggle;

  @NonNull
  public final ImageButton btnFeedback;

  @NonNull
  public final MaterialButton btnFixBattery;

  @NonNull
  public final MaterialButton btnManualLock;

  @NonNull
  public final MaterialButton btnManualUnlock;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnNews;

  @NonNull
  public final ImageButton btnSettingsAuth;

  @NonNull
  public final ImageButton btnSettingsBluetooth;

  @NonNull
  public final ImageButton btnSettingsThreshold;

  @NonNull
  public final ImageButton btnShareLogs;

  @NonNull
  public final ImageButton btnViewLogs;

  /**
   * cbAutoAc and cbAutoAcOff are plain CheckBox widgets, while the three cb-prefixed fields after
   * them are SwitchCompat. All five extend CompoundButton, so checked-state calls and listeners
   * work the same way on each.
   */
  @NonNull
  public final CheckBox cbAutoAc;

  @NonNull
  public final CheckBox cbAutoAcOff;

  @NonNull
  public final SwitchCompat cbAutoLock;

  @NonNull
  public final SwitchCompat cbAutoUnlock;

  @NonNull
  public final SwitchCompat cbDebugLogging;

  /**
   * Holds the same instance as rootView, so drawer operations can go through either reference with
   * identical effect.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageButton ivVehicleRefresh;

  @NonNull
  public final ImageView ivVehicleRing;

  @NonNull
  public final LinearLayout layoutBatteryWarning;

  @NonNull
  public final LinearLayout layoutSensorRows;

  @NonNull
  public final LinearLayout layoutTelemetryCard;

  @NonNull
  public final LinearLayout layoutVehicleCard;

  /**
   * Only the reference is held; nothing here sets the bar's range or progress, so it shows
   * whatever the layout declares until a caller changes it.
   */
  @NonNull
  public final ProgressBar pbRssiStrength;

  @NonNull
  public final LinearLayout rowFeedback;

  @NonNull
  public final LinearLayout rowNews;

  @NonNull
  public final LinearLayout rowShareLogs;

  @NonNull
  public final LinearLayout rowViewLogs;

  @NonNull
  public final SeekBar seekAcTemp;

  @NonNull
  public final FrameLayout slideKnob;

  @NonNull
  public final TextView slideLabel;

  @NonNull
  public final FrameLayout slideUnlock;

  /**
   * None of the four Spinner fields gets an adapter or selection here; each shows only what the
   * layout declares until a caller installs an adapter.
   */
  @NonNull
  public final Spinner spAcCycleMode;

  @NonNull
  public final Spinner spAcTemp;

  @NonNull
  public final Spinner spAcWind;

  @NonNull
  public final Spinner spSelectedVin;

  @NonNull
  public final ScrollView svConsole;

  @NonNull
  public final SwitchCompat switchService;

  @NonNull
  public final TextView themeDark;

  @NonNull
  public final TextView themeLight;

  @NonNull
  public final TextView themeSys;

  @NonNull
  public final TextView tvAcStatus;

  @NonNull
  public final TextView tvAcTempVal;

  @NonNull
  public final TextView tvBanner;

  @NonNull
  public final TextView tvConsoleText;

  @NonNull
  public final TextView tvLastApiCall;

  @NonNull
  public final TextView tvProximityState;

  @NonNull
  public final TextView tvRawRssi;

  @NonNull
  public final TextView tvServiceDesc;

  @NonNull
  public final TextView tvSmoothedRssi;

  @NonNull
  public final TextView tvVehicleMeta;

  @NonNull
  public final TextView tvVehicleState;

  @NonNull
  public final TextView tvZoneLk;

  @NonNull
  public final TextView tvZoneUn;

  @NonNull
  public final FrameLayout zoneBar;

  /**
   * The four zone fields are typed only as View, so callers get just the base View API, such as
   * visibility, layout params and translation, unless they cast.
   */
  @NonNull
  public final View zoneLk;

  @NonNull
  public final View zoneMd;

  @NonNull
  public final View zoneNeedle;

  @NonNull
  public final View zoneUn;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument; the
   * constructor itself checks nothing and only stores references. Many parameters share a type, so
   * the parameter order must match the argument order in bind's return statement exactly. For
   * example, swapping two TextView arguments would still compile but would wire each field to the
   * other widget.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull LinearLayout badgeVehicleState, @NonNull MaterialButton btnAcToggle,
      @NonNull ImageButton btnFeedback, @NonNull MaterialButton btnFixBattery,
      @NonNull MaterialButton btnManualLock, @NonNull MaterialButton btnManualUnlock,
      @NonNull ImageButton btnMenu, @NonNull ImageButton btnNews,
      @NonNull ImageButton btnSettingsAuth, @NonNull ImageButton btnSettingsBluetooth,
      @NonNull ImageButton btnSettingsThreshold, @NonNull ImageButton btnShareLogs,
      @NonNull ImageButton btnViewLogs, @NonNull CheckBox cbAutoAc, @NonNull CheckBox cbAutoAcOff,
      @NonNull SwitchCompat cbAutoLock, @NonNull SwitchCompat cbAutoUnlock,
      @NonNull SwitchCompat cbDebugLogging, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageButton ivVehicleRefresh, @NonNull ImageView ivVehicleRing,
      @NonNull LinearLayout layoutBatteryWarning, @NonNull LinearLayout layoutSensorRows,
      @NonNull LinearLayout layoutTelemetryCard, @NonNull LinearLayout layoutVehicleCard,
      @NonNull ProgressBar pbRssiStrength, @NonNull LinearLayout rowFeedback,
      @NonNull LinearLayout rowNews, @NonNull LinearLayout rowShareLogs,
      @NonNull LinearLayout rowViewLogs, @NonNull SeekBar seekAcTemp,
      @NonNull FrameLayout slideKnob, @NonNull TextView slideLabel,
      @NonNull FrameLayout slideUnlock, @NonNull Spinner spAcCycleMode, @NonNull Spinner spAcTemp,
      @NonNull Spinner spAcWind, @NonNull Spinner spSelectedVin, @NonNull ScrollView svConsole,
      @NonNull SwitchCompat switchService, @NonNull TextView themeDark,
      @NonNull TextView themeLight, @NonNull TextView themeSys, @NonNull TextView tvAcStatus,
      @NonNull TextView tvAcTempVal, @NonNull TextView tvBanner, @NonNull TextView tvConsoleText,
      @NonNull TextView tvLastApiCall, @NonNull TextView tvProximityState,
      @NonNull TextView tvRawRssi, @NonNull TextView tvServiceDesc, @NonNull TextView tvSmoothedRssi,
      @NonNull TextView tvVehicleMeta, @NonNull TextView tvVehicleState, @NonNull TextView tvZoneLk,
      @NonNull TextView tvZoneUn, @NonNull FrameLayout zoneBar, @NonNull View zoneLk,
      @NonNull View zoneMd, @NonNull View zoneNeedle, @NonNull View zoneUn) {
    // Plain field assignments only: no listener is attached, no view property is read or written,
    // and no layout work happens here.
    this.rootView = rootView;
    this.badgeVehicleState = badgeVehicleState;
    this.btnAcToggle = btnAcToggle;
    this.btnFeedback = btnFeedback;
    this.btnFixBattery = btnFixBattery;
    this.btnManualLock = btnManualLock;
    this.btnManualUnlock = btnManualUnlock;
    this.btnMenu = btnMenu;
    this.btnNews = btnNews;
    this.btnSettingsAuth = btnSettingsAuth;
    this.btnSettingsBluetooth = btnSettingsBluetooth;
    this.btnSettingsThreshold = btnSettingsThreshold;
    this.btnShareLogs = btnShareLogs;
    this.btnViewLogs = btnViewLogs;
    this.cbAutoAc = cbAutoAc;
    this.cbAutoAcOff = cbAutoAcOff;
    this.cbAutoLock = cbAutoLock;
    this.cbAutoUnlock = cbAutoUnlock;
    this.cbDebugLogging = cbDebugLogging;
    this.drawerLayout = drawerLayout;
    this.ivVehicleRefresh = ivVehicleRefresh;
    this.ivVehicleRing = ivVehicleRing;
    this.layoutBatteryWarning = layoutBatteryWarning;
    this.layoutSensorRows = layoutSensorRows;
    this.layoutTelemetryCard = layoutTelemetryCard;
    this.layoutVehicleCard = layoutVehicleCard;
    this.pbRssiStrength = pbRssiStrength;
    this.rowFeedback = rowFeedback;
    this.rowNews = rowNews;
    this.rowShareLogs = rowShareLogs;
    this.rowViewLogs = rowViewLogs;
    this.seekAcTemp = seekAcTemp;
    this.slideKnob = slideKnob;
    this.slideLabel = slideLabel;
    this.slideUnlock = slideUnlock;
    this.spAcCycleMode = spAcCycleMode;
    this.spAcTemp = spAcTemp;
    this.spAcWind = spAcWind;
    this.spSelectedVin = spSelectedVin;
    this.svConsole = svConsole;
    this.switchService = switchService;
    this.themeDark = themeDark;
    this.themeLight = themeLight;
    this.themeSys = themeSys;
    this.tvAcStatus = tvAcStatus;
    this.tvAcTempVal = tvAcTempVal;
    this.tvBanner = tvBanner;
    this.tvConsoleText = tvConsoleText;
    this.tvLastApiCall = tvLastApiCall;
    this.tvProximityState = tvProximityState;
    this.tvRawRssi = tvRawRssi;
    this.tvServiceDesc = tvServiceDesc;
    this.tvSmoothedRssi = tvSmoothedRssi;
    this.tvVehicleMeta = tvVehicleMeta;
    this.tvVehicleState = tvVehicleState;
    this.tvZoneLk = tvZoneLk;
    this.tvZoneUn = tvZoneUn;
    this.zoneBar = zoneBar;
    this.zoneLk = zoneLk;
    this.zoneMd = zoneMd;
    this.zoneNeedle = zoneNeedle;
    this.zoneUn = zoneUn;
  }

  /**
   * Returns the DrawerLayout that bind received, which is the view an activity can pass to
   * setContentView.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Overload with no parent: the root gets no layout params from a parent and is attached nowhere,
   * so the caller must install it, for example with setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, it only supplies layout parameters during inflation; attaching the root
   * to it is a separate step driven by attachToParent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater returns parent instead of the
    // inflated root, so bind would search the wrong view and cast the parent to DrawerLayout.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly. Adding the root only after inflation lets bind still receive the layout root
    // itself.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a required view is absent the exception comes from here,
    // with the root already added to parent when attachToParent was true.
    return bind(root);
  }

  /**
   * Looks up each required view by id under rootView, then builds the binding. The labelled block
   * gives all failures one exit: each step writes its id before searching, so the code after the
   * block can report it. Only the first missing view is reported. For example, if both btn_menu
   * and tv_banner were absent, the message names btn_menu because it is checked earlier.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out with its id left in 'id'.
    int id;
    // The success path returns from inside this block, so the statements after it run only when
    // some lookup broke out.
    missingId: {
      id = R.id.badge_vehicle_state;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no view has the id. The result is cast to the local's type on assignment, so a
      // view of an unrelated class under this id throws ClassCastException instead of reaching the
      // break.
      LinearLayout badgeVehicleState = ViewBindings.findChildViewById(rootView, id);
      if (badgeVehicleState == null) {
        break missingId;
      }

      // The order of these checks decides which id the exception names when several views are
      // absent. It follows the alphabetical order of the field names, and a new required view
      // keeps that rule only if it is placed at its sorted position.
      id = R.id.btn_ac_toggle;
      MaterialButton btnAcToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnAcToggle == null) {
        break missingId;
      }

      id = R.id.btn_feedback;
      ImageButton btnFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedback == null) {
        break missingId;
      }

      id = R.id.btn_fix_battery;
      MaterialButton btnFixBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnFixBattery == null) {
        break missingId;
      }

      id = R.id.btn_manual_lock;
      MaterialButton btnManualLock = ViewBindings.findChildViewById(rootView, id);
      if (btnManualLock == null) {
        break missingId;
      }

      id = R.id.btn_manual_unlock;
      MaterialButton btnManualUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnManualUnlock == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_news;
      ImageButton btnNews = ViewBindings.findChildViewById(rootView, id);
      if (btnNews == null) {
        break missingId;
      }

      id = R.id.btn_settings_auth;
      ImageButton btnSettingsAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsAuth == null) {
        break missingId;
      }

      id = R.id.btn_settings_bluetooth;
      ImageButton btnSettingsBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBluetooth == null) {
        break missingId;
      }

      id = R.id.btn_settings_threshold;
      ImageButton btnSettingsThreshold = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsThreshold == null) {
        break missingId;
      }

      id = R.id.btn_share_logs;
      ImageButton btnShareLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLogs == null) {
        break missingId;
      }

      id = R.id.btn_view_logs;
      ImageButton btnViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnViewLogs == null) {
        break missingId;
      }

      id = R.id.cb_auto_ac;
      CheckBox cbAutoAc = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoAc == null) {
        break missingId;
      }

      id = R.id.cb_auto_ac_off;
      CheckBox cbAutoAcOff = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoAcOff == null) {
        break missingId;
      }

      id = R.id.cb_auto_lock;
      // The local is typed SwitchCompat, so the view found under cb_auto_lock must be a
      // SwitchCompat or a subclass; a plain CheckBox there would fail the assignment cast.
      SwitchCompat cbAutoLock = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoLock == null) {
        break missingId;
      }

      id = R.id.cb_auto_unlock;
      SwitchCompat cbAutoUnlock = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoUnlock == null) {
        break missingId;
      }

      id = R.id.cb_debug_logging;
      SwitchCompat cbDebugLogging = ViewBindings.findChildViewById(rootView, id);
      if (cbDebugLogging == null) {
        break missingId;
      }

      // The root is used as the drawer without a lookup and without updating id. A root that is
      // not a DrawerLayout therefore throws ClassCastException here, not the missing-view
      // exception below.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.iv_vehicle_refresh;
      ImageButton ivVehicleRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ivVehicleRefresh == null) {
        break missingId;
      }

      id = R.id.iv_vehicle_ring;
      ImageView ivVehicleRing = ViewBindings.findChildViewById(rootView, id);
      if (ivVehicleRing == null) {
        break missingId;
      }

      id = R.id.layout_battery_warning;
      LinearLayout layoutBatteryWarning = ViewBindings.findChildViewById(rootView, id);
      if (layoutBatteryWarning == null) {
        break missingId;
      }

      id = R.id.layout_sensor_rows;
      LinearLayout layoutSensorRows = ViewBindings.findChildViewById(rootView, id);
      if (layoutSensorRows == null) {
        break missingId;
      }

      id = R.id.layout_telemetry_card;
      LinearLayout layoutTelemetryCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutTelemetryCard == null) {
        break missingId;
      }

      id = R.id.layout_vehicle_card;
      LinearLayout layoutVehicleCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutVehicleCard == null) {
        break missingId;
      }

      id = R.id.pb_rssi_strength;
      ProgressBar pbRssiStrength = ViewBindings.findChildViewById(rootView, id);
      if (pbRssiStrength == null) {
        break missingId;
      }

      id = R.id.row_feedback;
      LinearLayout rowFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rowFeedback == null) {
        break missingId;
      }

      id = R.id.row_news;
      LinearLayout rowNews = ViewBindings.findChildViewById(rootView, id);
      if (rowNews == null) {
        break missingId;
      }

      id = R.id.row_share_logs;
      LinearLayout rowShareLogs = ViewBindings.findChildViewById(rootView, id);
      if (rowShareLogs == null) {
        break missingId;
      }

      id = R.id.row_view_logs;
      LinearLayout rowViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (rowViewLogs == null) {
        break missingId;
      }

      id = R.id.seek_ac_temp;
      SeekBar seekAcTemp = ViewBindings.findChildViewById(rootView, id);
      if (seekAcTemp == null) {
        break missingId;
      }

      id = R.id.slide_knob;
      FrameLayout slideKnob = ViewBindings.findChildViewById(rootView, id);
      if (slideKnob == null) {
        break missingId;
      }

      id = R.id.slide_label;
      TextView slideLabel = ViewBindings.findChildViewById(rootView, id);
      if (slideLabel == null) {
        break missingId;
      }

      id = R.id.slide_unlock;
      FrameLayout slideUnlock = ViewBindings.findChildViewById(rootView, id);
      if (slideUnlock == null) {
        break missingId;
      }

      id = R.id.sp_ac_cycle_mode;
      Spinner spAcCycleMode = ViewBindings.findChildViewById(rootView, id);
      if (spAcCycleMode == null) {
        break missingId;
      }

      id = R.id.sp_ac_temp;
      Spinner spAcTemp = ViewBindings.findChildViewById(rootView, id);
      if (spAcTemp == null) {
        break missingId;
      }

      id = R.id.sp_ac_wind;
      Spinner spAcWind = ViewBindings.findChildViewById(rootView, id);
      if (spAcWind == null) {
        break missingId;
      }

      id = R.id.sp_selected_vin;
      Spinner spSelectedVin = ViewBindings.findChildViewById(rootView, id);
      if (spSelectedVin == null) {
        break missingId;
      }

      id = R.id.sv_console;
      ScrollView svConsole = ViewBindings.findChildViewById(rootView, id);
      if (svConsole == null) {
        break missingId;
      }

      id = R.id.switch_service;
      SwitchCompat switchService = ViewBindings.findChildViewById(rootView, id);
      if (switchService == null) {
        break missingId;
      }

      id = R.id.theme_dark;
      TextView themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.theme_light;
      TextView themeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeLight == null) {
        break missingId;
      }

      id = R.id.theme_sys;
      TextView themeSys = ViewBindings.findChildViewById(rootView, id);
      if (themeSys == null) {
        break missingId;
      }

      id = R.id.tv_ac_status;
      TextView tvAcStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAcStatus == null) {
        break missingId;
      }

      id = R.id.tv_ac_temp_val;
      TextView tvAcTempVal = ViewBindings.findChildViewById(rootView, id);
      if (tvAcTempVal == null) {
        break missingId;
      }

      id = R.id.tv_banner;
      TextView tvBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvBanner == null) {
        break missingId;
      }

      id = R.id.tv_console_text;
      TextView tvConsoleText = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleText == null) {
        break missingId;
      }

      id = R.id.tv_last_api_call;
      TextView tvLastApiCall = ViewBindings.findChildViewById(rootView, id);
      if (tvLastApiCall == null) {
        break missingId;
      }

      id = R.id.tv_proximity_state;
      TextView tvProximityState = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityState == null) {
        break missingId;
      }

      id = R.id.tv_raw_rssi;
      TextView tvRawRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvRawRssi == null) {
        break missingId;
      }

      id = R.id.tv_service_desc;
      TextView tvServiceDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceDesc == null) {
        break missingId;
      }

      id = R.id.tv_smoothed_rssi;
      TextView tvSmoothedRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvSmoothedRssi == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_meta;
      TextView tvVehicleMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleMeta == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_state;
      TextView tvVehicleState = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleState == null) {
        break missingId;
      }

      id = R.id.tv_zone_lk;
      TextView tvZoneLk = ViewBindings.findChildViewById(rootView, id);
      if (tvZoneLk == null) {
        break missingId;
      }

      id = R.id.tv_zone_un;
      TextView tvZoneUn = ViewBindings.findChildViewById(rootView, id);
      if (tvZoneUn == null) {
        break missingId;
      }

      id = R.id.zone_bar;
      FrameLayout zoneBar = ViewBindings.findChildViewById(rootView, id);
      if (zoneBar == null) {
        break missingId;
      }

      id = R.id.zone_lk;
      // The zone locals are typed as plain View, so any widget class under these four ids passes;
      // only absence can send them to the break.
      View zoneLk = ViewBindings.findChildViewById(rootView, id);
      if (zoneLk == null) {
        break missingId;
      }

      id = R.id.zone_md;
      View zoneMd = ViewBindings.findChildViewById(rootView, id);
      if (zoneMd == null) {
        break missingId;
      }

      id = R.id.zone_needle;
      View zoneNeedle = ViewBindings.findChildViewById(rootView, id);
      if (zoneNeedle == null) {
        break missingId;
      }

      id = R.id.zone_un;
      View zoneUn = ViewBindings.findChildViewById(rootView, id);
      if (zoneUn == null) {
        break missingId;
      }

      // Every local passed here was checked non-null above, which is what makes the NonNull field
      // annotations hold. This second cast of rootView cannot fail, because the same cast already
      // succeeded when drawerLayout was assigned.
      return new ActivityMainBinding((DrawerLayout) rootView, badgeVehicleState, btnAcToggle,
          btnFeedback, btnFixBattery, btnManualLock, btnManualUnlock, btnMenu, btnNews,
          btnSettingsAuth, btnSettingsBluetooth, btnSettingsThreshold, btnShareLogs, btnViewLogs,
          cbAutoAc, cbAutoAcOff, cbAutoLock, cbAutoUnlock, cbDebugLogging, drawerLayout,
          ivVehicleRefresh, ivVehicleRing, layoutBatteryWarning, layoutSensorRows,
          layoutTelemetryCard, layoutVehicleCard, pbRssiStrength, rowFeedback, rowNews,
          rowShareLogs, rowViewLogs, seekAcTemp, slideKnob, slideLabel, slideUnlock, spAcCycleMode,
          spAcTemp, spAcWind, spSelectedVin, svConsole, switchService, themeDark, themeLight,
          themeSys, tvAcStatus, tvAcTempVal, tvBanner, tvConsoleText, tvLastApiCall,
          tvProximityState, tvRawRssi, tvServiceDesc, tvSmoothedRssi, tvVehicleMeta,
          tvVehicleState, tvZoneLk, tvZoneUn, zoneBar, zoneLk, zoneMd, zoneNeedle, zoneUn);
    }
    // Reached only after a break. getResourceName turns the numeric id into its full
    // package:type/entry form, for example a name ending in id/btn_menu, so the message names the
    // view by resource name instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled as NullPointerException, so callers that catch failures from
    // inflate or bind should expect this type when the layout and the binding disagree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
