/*
 * Binds the demonstration_fragment layout, giving callers typed access to its web, image, PDF and
 * video views, the swipe layout and the transition view. inflate creates the view tree and passes
 * it to bind. bind finds each child by ID in turn and stops with a NullPointerException naming the
 * first one missing. The root ConstraintLayout is stored twice, as the root and as
 * constraintLayoutOfPlayback.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalbedex.android_tv.R;
import com.dalbedex.android_tv.presentation.components.browser.CustomWebView;
import com.dalbedex.android_tv.presentation.components.exoPlayer.VideoExoPlayerView;
import com.dalbedex.android_tv.presentation.components.pdf.PdfView;
import com.dalbedex.android_tv.presentation.components.swipeDtectingLayout.SwipeDetectingLayout;

public final class DemonstrationFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CustomWebView browser;

  @NonNull
  public final ConstraintLayout constraintLayoutOfPlayback;

  @NonNull
  public final ImageView image;

  @NonNull
  public final PdfView pdf;

  @NonNull
  public final VideoExoPlayerView player;

  @NonNull
  public final SwipeDetectingLayout swipeDetectingLayout;

  @NonNull
  public final View transitionView;

  private DemonstrationFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomWebView browser, @NonNull ConstraintLayout constraintLayoutOfPlayback,
      @NonNull ImageView image, @NonNull PdfView pdf, @NonNull VideoExoPlayerView player,
      @NonNull SwipeDetectingLayout swipeDetectingLayout, @NonNull View transitionView) {
    this.rootView = rootView;
    this.browser = browser;
    this.constraintLayoutOfPlayback = constraintLayoutOfPlayback;
    this.image = image;
    this.pdf = pdf;
    this.player = player;
    this.swipeDetectingLayout = swipeDetectingLayout;
    this.transitionView = transitionView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DemonstrationFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DemonstrationFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the call returns the layout root for bind to search. A given parent only
    // supplies layout parameters here, and it must be non-null if attachToParent is true, because
    // the root is then added to it.
    View root = inflater.inflate(R.layout.demonstration_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DemonstrationFragmentBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its ID.
    int id;
    // Each lookup first sets id, so breaking out leaves id on the missing view. For example, with
    // no pdf child, browser and image are found, the block ends at pdf, and the message names
    // pdf's ID.
    missingId: {
      id = R.id.browser;
      CustomWebView browser = ViewBindings.findChildViewById(rootView, id);
      if (browser == null) {
        break missingId;
      }

      // Taken from the root itself with no lookup, so it leaves id unchanged and can never be
      // reported missing. The cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      ConstraintLayout constraintLayoutOfPlayback = (ConstraintLayout) rootView;

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.pdf;
      PdfView pdf = ViewBindings.findChildViewById(rootView, id);
      if (pdf == null) {
        break missingId;
      }

      id = R.id.player;
      VideoExoPlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.swipeDetectingLayout;
      SwipeDetectingLayout swipeDetectingLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeDetectingLayout == null) {
        break missingId;
      }

      id = R.id.transitionView;
      View transitionView = ViewBindings.findChildViewById(rootView, id);
      if (transitionView == null) {
        break missingId;
      }

      return new DemonstrationFragmentBinding((ConstraintLayout) rootView, browser,
          constraintLayoutOfPlayback, image, pdf, player, swipeDetectingLayout, transitionView);
    }
    // The name is resolved from the resources only on failure, so a successful bind does no name
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
