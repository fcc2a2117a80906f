/*
 * Binds the activity_assign_code layout to typed fields and follows the same inflate-then-bind
 * flow as the other bindings here. bind looks up nine child views by ID and also exposes the root
 * itself as pairingRoot. It throws with the name of the first ID it cannot find.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalbedex.android_tv.R;

public final class ActivityAssignCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView QRCode;

  @NonNull
  public final ConstraintLayout infoContainer;

  @NonNull
  public final ImageView logo;

  /**
   * pairingRoot holds the same object as rootView, so it and getRoot return one and the same view.
   */
  @NonNull
  public final ConstraintLayout pairingRoot;

  @NonNull
  public final TextView secondStepTv;

  @NonNull
  public final TextView thirdStepTv;

  @NonNull
  public final TextView timerTextView;

  @NonNull
  public final TextView tvAssignCode;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersionIndicator;

  /**
   * Private, so bind is the only path to an instance and every argument has already passed its
   * null check.
   */
  private ActivityAssignCodeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView QRCode,
      @NonNull ConstraintLayout infoContainer, @NonNull ImageView logo,
      @NonNull ConstraintLayout pairingRoot, @NonNull TextView secondStepTv,
      @NonNull TextView thirdStepTv, @NonNull TextView timerTextView, @NonNull TextView tvAssignCode,
      @NonNull TextView tvTitle, @NonNull TextView tvVersionIndicator) {
    this.rootView = rootView;
    this.QRCode = QRCode;
    this.infoContainer = infoContainer;
    this.logo = logo;
    this.pairingRoot = pairingRoot;
    this.secondStepTv = secondStepTv;
    this.thirdStepTv = thirdStepTv;
    this.timerTextView = timerTextView;
    this.tvAssignCode = tvAssignCode;
    this.tvTitle = tvTitle;
    this.tvVersionIndicator = tvVersionIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssignCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssignCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here. The attach happens separately
    // below, so bind always receives the root view itself.
    View root = inflater.inflate(R.layout.activity_assign_code, parent, false);
    // attachToParent set to true with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAssignCodeBinding bind(@NonNull View rootView) {
    // id keeps the last ID tried, which the code after the labeled block turns into the error
    // message.
    int id;
    missingId: {
      // The first failing lookup ends the search. If QR_code is absent, id is still R.id.QR_code
      // and no later view is checked.
      id = R.id.QR_code;
      ImageView QRCode = ViewBindings.findChildViewById(rootView, id);
      if (QRCode == null) {
        break missingId;
      }

      id = R.id.infoContainer;
      ConstraintLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root view itself becomes pairingRoot through a cast instead of a lookup, so this step
      // has no null check and never leads to the missingId branch. A root that is not a
      // ConstraintLayout throws ClassCastException here, before the remaining lookups run.
      ConstraintLayout pairingRoot = (ConstraintLayout) rootView;

      id = R.id.second_step_tv;
      TextView secondStepTv = ViewBindings.findChildViewById(rootView, id);
      if (secondStepTv == null) {
        break missingId;
      }

      id = R.id.third_step_tv;
      TextView thirdStepTv = ViewBindings.findChildViewById(rootView, id);
      if (thirdStepTv == null) {
        break missingId;
      }

      id = R.id.timerTextView;
      TextView timerTextView = ViewBindings.findChildViewById(rootView, id);
      if (timerTextView == null) {
        break missingId;
      }

      id = R.id.tv_assignCode;
      TextView tvAssignCode = ViewBindings.findChildViewById(rootView, id);
      if (tvAssignCode == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_version_indicator;
      TextView tvVersionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionIndicator == null) {
        break missingId;
      }

      // rootView and pairingRoot are passed as the same object, once as the binding's root and
      // once as a named field.
      return new ActivityAssignCodeBinding((ConstraintLayout) rootView, QRCode, infoContainer, logo,
          pairingRoot, secondStepTv, thirdStepTv, timerTextView, tvAssignCode, tvTitle,
          tvVersionIndicator);
    }
    // Reached only through a break. The message carries the resource name of the ID that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
