/*
 * Gives typed access to the views of the activity_log layout. Both inflate overloads build the
 * view tree and hand its root to bind. bind looks up every required child by id and passes them
 * all to the private constructor, so a returned instance has all sixteen view fields set. If any
 * lookup fails, bind throws instead of returning a partly filled binding. The root itself must be
 * a ConstraintLayout, since bind casts it without checking.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.cyvovik.bydautolock.R;

public final class ActivityLogBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it already typed as
   * ConstraintLayout, so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnLogBack;

  @NonNull
  public final ImageButton btnLogClear;

  @NonNull
  public final ImageButton btnLogCopy;

  @NonNull
  public final ImageButton btnLogShare;

  @NonNull
  public final ChipGroup cgFilterTags;

  @NonNull
  public final Chip chipFilterAction;

  @NonNull
  public final Chip chipFilterAll;

  @NonNull
  public final Chip chipFilterNetwork;

  @NonNull
  public final Chip chipFilterSignal;

  @NonNull
  public final Chip chipFilterSystem;

  @NonNull
  public final EditText etSearchLogs;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final RecyclerView rvSystemLogs;

  @NonNull
  public final HorizontalScrollView svFilterChips;

  @NonNull
  public final TextView tvEmptyLogs;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only after every
   * lookup returned non-null; the fields are final and never reassigned.
   */
  private ActivityLogBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnLogBack,
      @NonNull ImageButton btnLogClear, @NonNull ImageButton btnLogCopy,
      @NonNull ImageButton btnLogShare, @NonNull ChipGroup cgFilterTags,
      @NonNull Chip chipFilterAction, @NonNull Chip chipFilterAll, @NonNull Chip chipFilterNetwork,
      @NonNull Chip chipFilterSignal, @NonNull Chip chipFilterSystem, @NonNull EditText etSearchLogs,
      @NonNull LinearLayout layoutHeader, @NonNull LinearLayout layoutSearch,
      @NonNull RecyclerView rvSystemLogs, @NonNull HorizontalScrollView svFilterChips,
      @NonNull TextView tvEmptyLogs) {
    this.rootView = rootView;
    this.btnLogBack = btnLogBack;
    this.btnLogClear = btnLogClear;
    this.btnLogCopy = btnLogCopy;
    this.btnLogShare = btnLogShare;
    this.cgFilterTags = cgFilterTags;
    this.chipFilterAction = chipFilterAction;
    this.chipFilterAll = chipFilterAll;
    this.chipFilterNetwork = chipFilterNetwork;
    this.chipFilterSignal = chipFilterSignal;
    this.chipFilterSystem = chipFilterSystem;
    this.etSearchLogs = etSearchLogs;
    this.layoutHeader = layoutHeader;
    this.layoutSearch = layoutSearch;
    this.rvSystemLogs = rvSystemLogs;
    this.svFilterChips = svFilterChips;
    this.tvEmptyLogs = tvEmptyLogs;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is attached to nothing and the inflater has no
    // container to build its layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here, so the inflater never attaches the view itself; a given parent
    // only lets the root's layout params be built for that parent's type.
    View root = inflater.inflate(R.layout.activity_log, parent, false);
    // Attaching happens only when asked; attachToParent true with a null parent makes the addView
    // call throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the id that was not found.
    int id;
    // Labelled block: any failed lookup breaks past the return below into the error path, giving
    // one exit for all missing views.
    missingId: {
      id = R.id.btn_log_back;
      // Searches the views below rootView for the id; null means the layout has no view with it.
      ImageButton btnLogBack = ViewBindings.findChildViewById(rootView, id);
      if (btnLogBack == null) {
        break missingId;
      }

      id = R.id.btn_log_clear;
      ImageButton btnLogClear = ViewBindings.findChildViewById(rootView, id);
      if (btnLogClear == null) {
        break missingId;
      }

      id = R.id.btn_log_copy;
      ImageButton btnLogCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnLogCopy == null) {
        break missingId;
      }

      id = R.id.btn_log_share;
      ImageButton btnLogShare = ViewBindings.findChildViewById(rootView, id);
      if (btnLogShare == null) {
        break missingId;
      }

      id = R.id.cg_filter_tags;
      ChipGroup cgFilterTags = ViewBindings.findChildViewById(rootView, id);
      if (cgFilterTags == null) {
        break missingId;
      }

      id = R.id.chip_filter_action;
      Chip chipFilterAction = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterAction == null) {
        break missingId;
      }

      id = R.id.chip_filter_all;
      Chip chipFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterAll == null) {
        break missingId;
      }

      id = R.id.chip_filter_network;
      Chip chipFilterNetwork = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterNetwork == null) {
        break missingId;
      }

      id = R.id.chip_filter_signal;
      Chip chipFilterSignal = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterSignal == null) {
        break missingId;
      }

      id = R.id.chip_filter_system;
      Chip chipFilterSystem = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterSystem == null) {
        break missingId;
      }

      id = R.id.et_search_logs;
      EditText etSearchLogs = ViewBindings.findChildViewById(rootView, id);
      if (etSearchLogs == null) {
        break missingId;
      }

      id = R.id.layout_header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layout_search;
      LinearLayout layoutSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearch == null) {
        break missingId;
      }

      id = R.id.rv_system_logs;
      RecyclerView rvSystemLogs = ViewBindings.findChildViewById(rootView, id);
      if (rvSystemLogs == null) {
        break missingId;
      }

      id = R.id.sv_filter_chips;
      HorizontalScrollView svFilterChips = ViewBindings.findChildViewById(rootView, id);
      if (svFilterChips == null) {
        break missingId;
      }

      // Lookups run in field order and stop at the first failure: if both btn_log_copy and
      // tv_empty_logs were absent, the exception would name btn_log_copy and this lookup would
      // never run.
      id = R.id.tv_empty_logs;
      TextView tvEmptyLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyLogs == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a ConstraintLayout, even though
      // every child was found.
      return new ActivityLogBinding((ConstraintLayout) rootView, btnLogBack, btnLogClear,
          btnLogCopy, btnLogShare, cgFilterTags, chipFilterAction, chipFilterAll,
          chipFilterNetwork, chipFilterSignal, chipFilterSystem, etSearchLogs, layoutHeader,
          layoutSearch, rvSystemLogs, svFilterChips, tvEmptyLogs);
    }
    // Turns the recorded integer id into its full resource name, of the form package:id/entry, so
    // the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
