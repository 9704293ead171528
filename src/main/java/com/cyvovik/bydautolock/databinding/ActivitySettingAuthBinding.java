/*
 * Wraps the view tree of the activity_setting_auth layout in an object whose fourteen final fields
 * point at its required children. inflate creates the tree and passes its root to bind. bind
 * resolves each child by id in a fixed order and builds the binding only when all are found;
 * otherwise it throws with the name of the first missing id. Once built, the binding holds no
 * other state and changes nothing.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvovik.bydautolock.R;

public final class ActivitySettingAuthBinding implements ViewBinding {
  /**
   * Filled by casting the view given to bind to ConstraintLayout, and returned as is by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnTestConnection;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPin;

  @NonNull
  public final TextInputEditText etUsername;

  /**
   * Also a ConstraintLayout, but a separate view found by its own id below the root, not the root
   * itself.
   */
  @NonNull
  public final ConstraintLayout layoutProgressOverlay;

  @NonNull
  public final Spinner spRegion;

  @NonNull
  public final ScrollView svConsole;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilPin;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvAuthSubtitle;

  @NonNull
  public final TextView tvAuthTitle;

  @NonNull
  public final TextView tvConsoleHeader;

  @NonNull
  public final TextView tvConsoleText;

  /**
   * Only bind calls this, and only after all fourteen lookups succeeded, so no argument arrives
   * null.
   */
  private ActivitySettingAuthBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTestConnection, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etPin, @NonNull TextInputEditText etUsername,
      @NonNull ConstraintLayout layoutProgressOverlay, @NonNull Spinner spRegion,
      @NonNull ScrollView svConsole, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilPin, @NonNull TextInputLayout tilUsername,
      @NonNull TextView tvAuthSubtitle, @NonNull TextView tvAuthTitle,
      @NonNull TextView tvConsoleHeader, @NonNull TextView tvConsoleText) {
    this.rootView = rootView;
    this.btnTestConnection = btnTestConnection;
    this.etPassword = etPassword;
    this.etPin = etPin;
    this.etUsername = etUsername;
    this.layoutProgressOverlay = layoutProgressOverlay;
    this.spRegion = spRegion;
    this.svConsole = svConsole;
    this.tilPassword = tilPassword;
    this.tilPin = tilPin;
    this.tilUsername = tilUsername;
    this.tvAuthSubtitle = tvAuthSubtitle;
    this.tvAuthTitle = tvAuthTitle;
    this.tvConsoleHeader = tvConsoleHeader;
    this.tvConsoleText = tvConsoleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller must place getRoot() in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach; a given parent only shapes the root's layout params,
    // and attaching is decided below.
    View root = inflater.inflate(R.layout.activity_setting_auth, parent, false);
    // Passing true with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingAuthBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it names the view that was missing.
    int id;
    // A failed lookup jumps to the end of this block, skipping the constructor call and reaching
    // the throw.
    missingId: {
      id = R.id.btn_test_connection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      // If et_pin were absent, bind would stop here and report et_pin even if later ids such as
      // tv_console_text were missing too.
      id = R.id.et_pin;
      TextInputEditText etPin = ViewBindings.findChildViewById(rootView, id);
      if (etPin == null) {
        break missingId;
      }

      id = R.id.et_username;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.layout_progress_overlay;
      ConstraintLayout layoutProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressOverlay == null) {
        break missingId;
      }

      id = R.id.sp_region;
      Spinner spRegion = ViewBindings.findChildViewById(rootView, id);
      if (spRegion == null) {
        break missingId;
      }

      id = R.id.sv_console;
      ScrollView svConsole = ViewBindings.findChildViewById(rootView, id);
      if (svConsole == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_pin;
      TextInputLayout tilPin = ViewBindings.findChildViewById(rootView, id);
      if (tilPin == null) {
        break missingId;
      }

      id = R.id.til_username;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tv_auth_subtitle;
      TextView tvAuthSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_auth_title;
      TextView tvAuthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthTitle == null) {
        break missingId;
      }

      id = R.id.tv_console_header;
      TextView tvConsoleHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleHeader == null) {
        break missingId;
      }

      id = R.id.tv_console_text;
      TextView tvConsoleText = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleText == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a wrong root type shows up as ClassCastException
      // rather than as the missing-view error.
      return new ActivitySettingAuthBinding((ConstraintLayout) rootView, btnTestConnection,
          etPassword, etPin, etUsername, layoutProgressOverlay, spRegion, svConsole, tilPassword,
          tilPin, tilUsername, tvAuthSubtitle, tvAuthTitle, tvConsoleHeader, tvConsoleText);
    }
    // getResourceName gives the id in package:id/entry form; this local variable shares the block
    // label's name, which Java allows because labels and variables are separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
