/*
 * Holds typed references to the views of the activity_wait layout, so callers reach them through
 * fields instead of repeated lookups. Callers either inflate the layout through one of the two
 * inflate methods, both of which end in bind, or pass an already inflated root straight to bind.
 * bind looks up each child by ID in a fixed order and builds the instance only when all seventeen
 * are found. The first one missing ends the lookups with a NullPointerException naming that ID.
 * Every field is final and set once in the private constructor.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalbedex.android_tv.R;

public final class ActivityWaitBinding implements ViewBinding {
  /**
   * The inflated layout's top view, returned by getRoot. bind casts it to ConstraintLayout, so a
   * root of any other type fails with ClassCastException rather than with the missing-view error.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView filesUploaded;

  @NonNull
  public final Guideline guidelineBottom;

  @NonNull
  public final Guideline guidelineCenter;

  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final Guideline guidelineStart;

  @NonNull
  public final Guideline guidelineTop;

  @NonNull
  public final TextView loadedFileSize;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressBarHorizontal;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvItemsAmount;

  @NonNull
  public final TextView tvItemsSizeInstalledMb;

  @NonNull
  public final TextView tvItemsSizeMbValue;

  @NonNull
  public final TextView tvOutOf;

  @NonNull
  public final TextView tvTotalMb;

  @NonNull
  public final TextView version;

  /**
   * Private, so an instance can only come from bind, which has already checked that no argument is
   * null.
   */
  private ActivityWaitBinding(@NonNull ConstraintLayout rootView, @NonNull TextView filesUploaded,
      @NonNull Guideline guidelineBottom, @NonNull Guideline guidelineCenter,
      @NonNull Guideline guidelineEnd, @NonNull Guideline guidelineStart,
      @NonNull Guideline guidelineTop, @NonNull TextView loadedFileSize, @NonNull ImageView logo,
      @NonNull ProgressBar progressBar, @NonNull ProgressBar progressBarHorizontal,
      @NonNull TextView title, @NonNull TextView tvItemsAmount,
      @NonNull TextView tvItemsSizeInstalledMb, @NonNull TextView tvItemsSizeMbValue,
      @NonNull TextView tvOutOf, @NonNull TextView tvTotalMb, @NonNull TextView version) {
    this.rootView = rootView;
    this.filesUploaded = filesUploaded;
    this.guidelineBottom = guidelineBottom;
    this.guidelineCenter = guidelineCenter;
    this.guidelineEnd = guidelineEnd;
    this.guidelineStart = guidelineStart;
    this.guidelineTop = guidelineTop;
    this.loadedFileSize = loadedFileSize;
    this.logo = logo;
    this.progressBar = progressBar;
    this.progressBarHorizontal = progressBarHorizontal;
    this.title = title;
    this.tvItemsAmount = tvItemsAmount;
    this.tvItemsSizeInstalledMb = tvItemsSizeInstalledMb;
    this.tvItemsSizeMbValue = tvItemsSizeMbValue;
    this.tvOutOf = tvOutOf;
    this.tvTotalMb = tvTotalMb;
    this.version = version;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes have no container to build LayoutParams from,
   * and the view stays detached until the caller adds it.
   */
  @NonNull
  public static ActivityWaitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWaitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the returned view is the layout's own root. With true, inflate
    // would return the parent instead, and bind would search the wrong tree. The parent still
    // supplies the LayoutParams type, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_wait, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWaitBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its ID.
    int id;
    // id is assigned before each lookup, so when a lookup returns null and the block is left, id
    // still names that view. For example, if logo is absent, the seven lookups before it succeed
    // and the message names logo's ID. Lookups stop at the first miss, so only one missing view is
    // reported even if several are absent.
    missingId: {
      id = R.id.files_uploaded;
      TextView filesUploaded = ViewBindings.findChildViewById(rootView, id);
      if (filesUploaded == null) {
        break missingId;
      }

      // Guidelines are looked up and null-checked like the visible views, so a layout without any
      // of the five also makes bind fail.
      id = R.id.guideline_bottom;
      Guideline guidelineBottom = ViewBindings.findChildViewById(rootView, id);
      if (guidelineBottom == null) {
        break missingId;
      }

      id = R.id.guideline_center;
      Guideline guidelineCenter = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenter == null) {
        break missingId;
      }

      id = R.id.guideline_end;
      Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.guideline_start;
      Guideline guidelineStart = ViewBindings.findChildViewById(rootView, id);
      if (guidelineStart == null) {
        break missingId;
      }

      id = R.id.guideline_top;
      Guideline guidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTop == null) {
        break missingId;
      }

      id = R.id.loaded_file_size;
      TextView loadedFileSize = ViewBindings.findChildViewById(rootView, id);
      if (loadedFileSize == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_bar_horizontal;
      ProgressBar progressBarHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (progressBarHorizontal == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_items_amount;
      TextView tvItemsAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsAmount == null) {
        break missingId;
      }

      id = R.id.tv_items_size_installed_mb;
      TextView tvItemsSizeInstalledMb = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsSizeInstalledMb == null) {
        break missingId;
      }

      id = R.id.tv_items_size_mb_value;
      TextView tvItemsSizeMbValue = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsSizeMbValue == null) {
        break missingId;
      }

      id = R.id.tv_out_of;
      TextView tvOutOf = ViewBindings.findChildViewById(rootView, id);
      if (tvOutOf == null) {
        break missingId;
      }

      id = R.id.tv_total_mb;
      TextView tvTotalMb = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalMb == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups returned non-null. A root that is not a
      // ConstraintLayout fails at this cast.
      return new ActivityWaitBinding((ConstraintLayout) rootView, filesUploaded, guidelineBottom,
          guidelineCenter, guidelineEnd, guidelineStart, guidelineTop, loadedFileSize, logo,
          progressBar, progressBarHorizontal, title, tvItemsAmount, tvItemsSizeInstalledMb,
          tvItemsSizeMbValue, tvOutOf, tvTotalMb, version);
    }
    // getResourceName turns the numeric ID into its full package, type and entry name, which makes
    // the message readable. For an ID the resources do not know, it throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate get either a complete
    // binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
