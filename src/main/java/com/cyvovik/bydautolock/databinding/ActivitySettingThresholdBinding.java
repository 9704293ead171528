/*
 * Binds the activity_setting_threshold layout to typed view fields. inflate builds the view tree
 * from the layout resource and hands its root to bind. bind looks up each required child by id and
 * either returns an instance holding all of them or throws naming the first id it could not find.
 * The root must be a LinearLayout, and every field is final and set once in the private
 * constructor, so an instance never changes after it is built.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

/**
 * View binding for `R.layout.activity_setting_threshold`.
 */
public final class ActivitySettingThresholdBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot, which the
   * ViewBinding interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public fields from here down are set once by the private constructor, and bind calls it
   * only after every lookup succeeds, so none of them is ever null on a built instance.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final SeekBar sbLock;

  @NonNull
  public final SeekBar sbUnlock;

  @NonNull
  public final TextView tvHysteresisWarning;

  @NonNull
  public final TextView tvLiveRssi;

  @NonNull
  public final TextView tvLiveRssiBig;

  @NonNull
  public final TextView tvLockVal;

  @NonNull
  public final TextView tvUnlockVal;

  @NonNull
  public final FrameLayout zoneBar;

  @NonNull
  public final View zoneLk;

  @NonNull
  public final View zoneMd;

  @NonNull
  public final View zoneNeedle;

  @NonNull
  public final View zoneUn;

  /**
   * Private, so bind is the only way to get an instance and its all-found check cannot be skipped.
   */
  private ActivitySettingThresholdBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnSave, @NonNull SeekBar sbLock,
      @NonNull SeekBar sbUnlock, @NonNull TextView tvHysteresisWarning,
      @NonNull TextView tvLiveRssi, @NonNull TextView tvLiveRssiBig, @NonNull TextView tvLockVal,
      @NonNull TextView tvUnlockVal, @NonNull FrameLayout zoneBar, @NonNull View zoneLk,
      @NonNull View zoneMd, @NonNull View zoneNeedle, @NonNull View zoneUn) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.sbLock = sbLock;
    this.sbUnlock = sbUnlock;
    this.tvHysteresisWarning = tvHysteresisWarning;
    this.tvLiveRssi = tvLiveRssi;
    this.tvLiveRssiBig = tvLiveRssiBig;
    this.tvLockVal = tvLockVal;
    this.tvUnlockVal = tvUnlockVal;
    this.zoneBar = zoneBar;
    this.zoneLk = zoneLk;
    this.zoneMd = zoneMd;
    this.zoneNeedle = zoneNeedle;
    this.zoneUn = zoneUn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivitySettingThresholdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because it is dereferenced to add the
   * view.
   */
  @NonNull
  public static ActivitySettingThresholdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because with true LayoutInflater would return the parent
    // instead of the layout's own root, and bind would then search and cast the wrong view;
    // passing parent still lets the inflater build layout params for it.
    View root = inflater.inflate(R.layout.activity_setting_threshold, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if rootView is not a LinearLayout, and NullPointerException when a
   * required child is absent.
   */
  @NonNull
  public static ActivitySettingThresholdBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id so the error names it.
    int id;
    // Lookups run in a fixed order and stop at the first miss, so only that one id is reported
    // even if several are absent; for example, if btn_cancel is found but btn_save is not, id
    // holds R.id.btn_save when control reaches the throw.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.sb_lock;
      SeekBar sbLock = ViewBindings.findChildViewById(rootView, id);
      if (sbLock == null) {
        break missingId;
      }

      id = R.id.sb_unlock;
      SeekBar sbUnlock = ViewBindings.findChildViewById(rootView, id);
      if (sbUnlock == null) {
        break missingId;
      }

      id = R.id.tv_hysteresis_warning;
      TextView tvHysteresisWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvHysteresisWarning == null) {
        break missingId;
      }

      id = R.id.tv_live_rssi;
      TextView tvLiveRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveRssi == null) {
        break missingId;
      }

      id = R.id.tv_live_rssi_big;
      TextView tvLiveRssiBig = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveRssiBig == null) {
        break missingId;
      }

      id = R.id.tv_lock_val;
      TextView tvLockVal = ViewBindings.findChildViewById(rootView, id);
      if (tvLockVal == null) {
        break missingId;
      }

      id = R.id.tv_unlock_val;
      TextView tvUnlockVal = ViewBindings.findChildViewById(rootView, id);
      if (tvUnlockVal == null) {
        break missingId;
      }

      id = R.id.zone_bar;
      FrameLayout zoneBar = ViewBindings.findChildViewById(rootView, id);
      if (zoneBar == null) {
        break missingId;
      }

      id = R.id.zone_lk;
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

      // Reached only when all fourteen lookups returned non-null, and the cast assumes the layout
      // root is a LinearLayout.
      return new ActivitySettingThresholdBinding((LinearLayout) rootView, btnCancel, btnSave,
          sbLock, sbUnlock, tvHysteresisWarning, tvLiveRssi, tvLiveRssiBig, tvLockVal, tvUnlockVal,
          zoneBar, zoneLk, zoneMd, zoneNeedle, zoneUn);
    }
    // getResourceName turns the numeric id into its text form, such as <package>:id/btn_save, so
    // the message names the layout entry rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
