/*
 * Binds the notification_control layout to typed fields: three button TextViews, a status
 * TextView, and notifRoot, which is the root LinearLayout itself rather than a child. inflate
 * creates the tree and bind fills the fields, throwing with the resource name of the first child
 * it cannot find. The root is reachable both through getRoot and through notifRoot.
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
 * View binding for `R.layout.notification_control`.
 */
public final class NotificationControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAc;

  @NonNull
  public final TextView btnLock;

  @NonNull
  public final TextView btnUnlock;

  /**
   * Holds the same object as rootView, because bind assigns it from the root instead of searching
   * for it.
   */
  @NonNull
  public final LinearLayout notifRoot;

  @NonNull
  public final TextView notifStatusLine;

  private NotificationControlBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAc,
      @NonNull TextView btnLock, @NonNull TextView btnUnlock, @NonNull LinearLayout notifRoot,
      @NonNull TextView notifStatusLine) {
    this.rootView = rootView;
    this.btnAc = btnAc;
    this.btnLock = btnLock;
    this.btnUnlock = btnUnlock;
    this.notifRoot = notifRoot;
    this.notifStatusLine = notifStatusLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notification_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, and the cast happens after the three buttons are found, so a
   * missing button raises NullPointerException before a wrong root type can raise
   * ClassCastException.
   */
  @NonNull
  public static NotificationControlBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id so the error names it.
    int id;
    missingId: {
      id = R.id.btn_ac;
      TextView btnAc = ViewBindings.findChildViewById(rootView, id);
      if (btnAc == null) {
        break missingId;
      }

      id = R.id.btn_lock;
      TextView btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btn_unlock;
      TextView btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      // There is no lookup and no null check because the root itself serves as notifRoot; id still
      // holds R.id.btn_unlock here, which does no harm because nothing can break out at this step.
      LinearLayout notifRoot = (LinearLayout) rootView;

      id = R.id.notif_status_line;
      TextView notifStatusLine = ViewBindings.findChildViewById(rootView, id);
      if (notifStatusLine == null) {
        break missingId;
      }

      // rootView and notifRoot are passed as the same reference.
      return new NotificationControlBinding((LinearLayout) rootView, btnAc, btnLock, btnUnlock,
          notifRoot, notifStatusLine);
    }
    // If notif_status_line is the missing view, the message names it, since id was set just before
    // its search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
