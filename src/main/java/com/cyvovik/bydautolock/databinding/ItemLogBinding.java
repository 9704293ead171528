/*
 * Binds the item_log layout, a LinearLayout root holding three TextViews and one plain View, to
 * typed fields. inflate turns the layout resource into views and passes the root to bind. bind
 * checks each required child in order and either builds an instance or throws with the resource
 * name of the first missing id. getRoot returns the same root that was bound.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

/**
 * View binding for `R.layout.item_log`.
 */
public final class ItemLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLogMessage;

  @NonNull
  public final TextView tvLogTag;

  @NonNull
  public final TextView tvLogTimestamp;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View viewTagIndicator;

  private ItemLogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLogMessage,
      @NonNull TextView tvLogTag, @NonNull TextView tvLogTimestamp,
      @NonNull View viewTagIndicator) {
    this.rootView = rootView;
    this.tvLogMessage = tvLogMessage;
    this.tvLogTag = tvLogTag;
    this.tvLogTimestamp = tvLogTimestamp;
    this.viewTagIndicator = viewTagIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no parent, and nothing is attached.
   */
  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the return value is this layout's own root, which bind casts to
    // LinearLayout; attaching happens separately below.
    View root = inflater.inflate(R.layout.item_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id so the error names it.
    int id;
    // There are four lookups, and a miss at the last one, view_tag_indicator, still reports that
    // id because id is updated before each search.
    missingId: {
      id = R.id.tv_log_message;
      TextView tvLogMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLogMessage == null) {
        break missingId;
      }

      id = R.id.tv_log_tag;
      TextView tvLogTag = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTag == null) {
        break missingId;
      }

      id = R.id.tv_log_timestamp;
      TextView tvLogTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTimestamp == null) {
        break missingId;
      }

      id = R.id.view_tag_indicator;
      View viewTagIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewTagIndicator == null) {
        break missingId;
      }

      // All four children were found, and the constructor stores them unchanged.
      return new ItemLogBinding((LinearLayout) rootView, tvLogMessage, tvLogTag, tvLogTimestamp,
          viewTagIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
