/*
 * Gives typed access to the three child views of the activity_main layout. The inflate overloads
 * inflate the layout and pass the root to bind. bind looks up btn_assign, btn_container and logo
 * in that order, and either returns a binding holding all three or throws with the first absent
 * ID.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalbedex.android_tv.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnAssign;

  @NonNull
  public final ConstraintLayout btnContainer;

  @NonNull
  public final ImageView logo;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton btnAssign,
      @NonNull ConstraintLayout btnContainer, @NonNull ImageView logo) {
    this.rootView = rootView;
    this.btnAssign = btnAssign;
    this.btnContainer = btnContainer;
    this.logo = logo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the parent only provides layout parameters and the manual
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If btn_assign is absent, the search stops at once and the error names btn_assign even if
      // the other two are also missing.
      id = R.id.btn_assign;
      AppCompatButton btnAssign = ViewBindings.findChildViewById(rootView, id);
      if (btnAssign == null) {
        break missingId;
      }

      id = R.id.btn_container;
      ConstraintLayout btnContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnContainer == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root, or the cast throws ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnAssign, btnContainer, logo);
    }
    // getResourceName converts the failing integer ID into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
