/*
 * Gives typed access to the views of the activity_url layout. The inflate methods build the view
 * tree from that layout and pass its root to bind, which looks up each required child by ID and
 * stops at the first one not found. When every child is found, bind stores the root and all
 * children in final fields. The root object itself fills both rootView and
 * constraintLayoutOfPlayback, so getRoot and that field return the same view.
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
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public final class ActivityUrlBinding implements ViewBinding {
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

  @NonNull
  public final YouTubePlayerView youtubePlayerView;

  private ActivityUrlBinding(@NonNull ConstraintLayout rootView, @NonNull CustomWebView browser,
      @NonNull ConstraintLayout constraintLayoutOfPlayback, @NonNull ImageView image,
      @NonNull PdfView pdf, @NonNull VideoExoPlayerView player,
      @NonNull SwipeDetectingLayout swipeDetectingLayout, @NonNull View transitionView,
      @NonNull YouTubePlayerView youtubePlayerView) {
    this.rootView = rootView;
    this.browser = browser;
    this.constraintLayoutOfPlayback = constraintLayoutOfPlayback;
    this.image = image;
    this.pdf = pdf;
    this.player = player;
    this.swipeDetectingLayout = swipeDetectingLayout;
    this.transitionView = transitionView;
    this.youtubePlayerView = youtubePlayerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUrlBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller gets a detached view tree it must
    // place itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUrlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so here parent only supplies layout params; adding the
    // view happens afterwards in one explicit step.
    View root = inflater.inflate(R.layout.activity_url, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUrlBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID into id before the null check, so any break leaves id holding the
    // first missing child's ID for the error below. The lookup order is browser, image, pdf,
    // player, swipeDetectingLayout, transitionView, youtube_player_view.
    missingId: {
      id = R.id.browser;
      CustomWebView browser = ViewBindings.findChildViewById(rootView, id);
      if (browser == null) {
        break missingId;
      }

      // Not looked up by ID: the root itself serves as this layout, and the cast throws
      // ClassCastException if the root is not a ConstraintLayout.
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

      id = R.id.youtube_player_view;
      YouTubePlayerView youtubePlayerView = ViewBindings.findChildViewById(rootView, id);
      if (youtubePlayerView == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view; the root is cast again for the private
      // rootView field.
      return new ActivityUrlBinding((ConstraintLayout) rootView, browser,
          constraintLayoutOfPlayback, image, pdf, player, swipeDetectingLayout, transitionView,
          youtubePlayerView);
    }
    // Reached only through a break; converts the numeric ID into its resource name, so an absent
    // pdf view reports the name of R.id.pdf instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
