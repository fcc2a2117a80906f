/*
 * Typed holder for the activity_origin layout, whose root is a RelativeLayout rather than the
 * ConstraintLayout used by the other bindings here. bind looks up a FrameLayout and two ImageViews
 * by ID and also exposes the root as originRoot. Any absent child makes it throw with that child's
 * resource name.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalbedex.android_tv.R;

public final class ActivityOriginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivConnectionProblem;

  @NonNull
  public final ImageView ivServerProblem;

  /**
   * originRoot is the same object as rootView, so getRoot and this field return one view.
   */
  @NonNull
  public final RelativeLayout originRoot;

  private ActivityOriginBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivConnectionProblem,
      @NonNull ImageView ivServerProblem, @NonNull RelativeLayout originRoot) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.ivConnectionProblem = ivConnectionProblem;
    this.ivServerProblem = ivServerProblem;
    this.originRoot = originRoot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOriginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOriginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only used for layout parameters at this point, and attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.activity_origin, parent, false);
    // attachToParent set to true needs a non-null parent, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOriginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookups run in order and stop at the first miss. If fragment_container is absent, the
      // other two are never searched.
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_connectionProblem;
      ImageView ivConnectionProblem = ViewBindings.findChildViewById(rootView, id);
      if (ivConnectionProblem == null) {
        break missingId;
      }

      id = R.id.iv_serverProblem;
      ImageView ivServerProblem = ViewBindings.findChildViewById(rootView, id);
      if (ivServerProblem == null) {
        break missingId;
      }

      // Taken by casting the root instead of a lookup, so it needs no null check. It requires the
      // root to be a RelativeLayout, or a ClassCastException is thrown.
      RelativeLayout originRoot = (RelativeLayout) rootView;

      // rootView and originRoot are passed as the same object.
      return new ActivityOriginBinding((RelativeLayout) rootView, fragmentContainer,
          ivConnectionProblem, ivServerProblem, originRoot);
    }
    // Reached only after a break, with id still holding the ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
