/*
 * Binds the fragment_demonstration layout, whose root is a FrameLayout. The binding holds the
 * content views (web, image, PDF, media3 player and YouTube player), the split-lane containers,
 * the empty-playlist views and the timer overlay. inflate builds the view tree and passes it to
 * bind, which looks up sixteen children by ID in a fixed order. It throws a NullPointerException
 * naming the first one not found. The root is stored both as the root and as
 * constraintLayoutOfPlayback, so those two fields refer to the same FrameLayout.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalbedex.android_tv.R;
import com.dalbedex.android_tv.presentation.components.browser.CustomWebView;
import com.dalbedex.android_tv.presentation.components.pdf.PdfView;
import com.dalbedex.android_tv.presentation.components.swipeDtectingLayout.SwipeDetectingLayout;
import com.dalbedex.android_tv.presentation.pages.demonstration.CircularTimerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public final class FragmentDemonstrationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CustomWebView browser;

  /**
   * Holds the root view itself, typed FrameLayout like the root.
   */
  @NonNull
  public final FrameLayout constraintLayoutOfPlayback;

  @NonNull
  public final FrameLayout emptyPlaylist;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final PdfView pdf;

  @NonNull
  public final PlayerView player;

  @NonNull
  public final FrameLayout splitContainer;

  @NonNull
  public final LinearLayout splitContentContainer;

  @NonNull
  public final FrameLayout splitFirstLane;

  @NonNull
  public final FrameLayout splitSecondLane;

  @NonNull
  public final SwipeDetectingLayout swipeDetectingLayout;

  @NonNull
  public final FrameLayout timerOverlay;

  @NonNull
  public final View transitionView;

  @NonNull
  public final CircularTimerView tvTimerValue;

  @NonNull
  public final YouTubePlayerView youtubePlayer;

  /**
   * Private; its only caller is bind, after all sixteen lookups have succeeded.
   */
  private FragmentDemonstrationBinding(@NonNull FrameLayout rootView,
      @NonNull CustomWebView browser, @NonNull FrameLayout constraintLayoutOfPlayback,
      @NonNull FrameLayout emptyPlaylist, @NonNull TextView emptyText, @NonNull ImageView image,
      @NonNull ImageView logo, @NonNull PdfView pdf, @NonNull PlayerView player,
      @NonNull FrameLayout splitContainer, @NonNull LinearLayout splitContentContainer,
      @NonNull FrameLayout splitFirstLane, @NonNull FrameLayout splitSecondLane,
      @NonNull SwipeDetectingLayout swipeDetectingLayout, @NonNull FrameLayout timerOverlay,
      @NonNull View transitionView, @NonNull CircularTimerView tvTimerValue,
      @NonNull YouTubePlayerView youtubePlayer) {
    this.rootView = rootView;
    this.browser = browser;
    this.constraintLayoutOfPlayback = constraintLayoutOfPlayback;
    this.emptyPlaylist = emptyPlaylist;
    this.emptyText = emptyText;
    this.image = image;
    this.logo = logo;
    this.pdf = pdf;
    this.player = player;
    this.splitContainer = splitContainer;
    this.splitContentContainer = splitContentContainer;
    this.splitFirstLane = splitFirstLane;
    this.splitSecondLane = splitSecondLane;
    this.swipeDetectingLayout = swipeDetectingLayout;
    this.timerOverlay = timerOverlay;
    this.transitionView = transitionView;
    this.tvTimerValue = tvTimerValue;
    this.youtubePlayer = youtubePlayer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDemonstrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDemonstrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root that bind searches. If
    // attachToParent is true, the root is then added to the parent, which must not be null.
    View root = inflater.inflate(R.layout.fragment_demonstration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDemonstrationBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its ID.
    int id;
    // id holds the ID of the lookup in progress, so the break leaves it on the view that was
    // missing. For example, if split_first_lane is absent, the nine lookups from browser through
    // split_content_container succeed. id then becomes split_first_lane, that lookup returns null,
    // and the message names that ID. The remaining lookups are not tried.
    missingId: {
      id = R.id.browser;
      CustomWebView browser = ViewBindings.findChildViewById(rootView, id);
      if (browser == null) {
        break missingId;
      }

      // No lookup here: the root is cast to FrameLayout and reused. A root of another type
      // therefore throws ClassCastException before any later view is checked.
      FrameLayout constraintLayoutOfPlayback = (FrameLayout) rootView;

      id = R.id.empty_playlist;
      FrameLayout emptyPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (emptyPlaylist == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.pdf;
      PdfView pdf = ViewBindings.findChildViewById(rootView, id);
      if (pdf == null) {
        break missingId;
      }

      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      // The split container, its content LinearLayout and both lanes are each required. A layout
      // that drops any of them makes bind fail rather than leave a field null.
      id = R.id.split_container;
      FrameLayout splitContainer = ViewBindings.findChildViewById(rootView, id);
      if (splitContainer == null) {
        break missingId;
      }

      id = R.id.split_content_container;
      LinearLayout splitContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (splitContentContainer == null) {
        break missingId;
      }

      id = R.id.split_first_lane;
      FrameLayout splitFirstLane = ViewBindings.findChildViewById(rootView, id);
      if (splitFirstLane == null) {
        break missingId;
      }

      id = R.id.split_second_lane;
      FrameLayout splitSecondLane = ViewBindings.findChildViewById(rootView, id);
      if (splitSecondLane == null) {
        break missingId;
      }

      id = R.id.swipeDetectingLayout;
      SwipeDetectingLayout swipeDetectingLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeDetectingLayout == null) {
        break missingId;
      }

      id = R.id.timerOverlay;
      FrameLayout timerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (timerOverlay == null) {
        break missingId;
      }

      id = R.id.transitionView;
      View transitionView = ViewBindings.findChildViewById(rootView, id);
      if (transitionView == null) {
        break missingId;
      }

      id = R.id.tvTimerValue;
      CircularTimerView tvTimerValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerValue == null) {
        break missingId;
      }

      // The YouTubePlayerView comes from an external library and is checked the same way as the
      // app's own views.
      id = R.id.youtube_player;
      YouTubePlayerView youtubePlayer = ViewBindings.findChildViewById(rootView, id);
      if (youtubePlayer == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view, which is what lets each public field be
      // final and non-null.
      return new FragmentDemonstrationBinding((FrameLayout) rootView, browser,
          constraintLayoutOfPlayback, emptyPlaylist, emptyText, image, logo, pdf, player,
          splitContainer, splitContentContainer, splitFirstLane, splitSecondLane,
          swipeDetectingLayout, timerOverlay, transitionView, tvTimerValue, youtubePlayer);
    }
    // Resolved only on failure. For an ID the resources cannot name, getResourceName throws
    // Resources.NotFoundException instead of producing this message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
