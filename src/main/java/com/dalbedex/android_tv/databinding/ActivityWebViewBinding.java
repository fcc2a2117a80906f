/*
 * Binds the activity_web_view layout, giving callers its WebView and root ConstraintLayout as
 * fields. inflate creates the view tree and hands it to bind. bind checks that the WebView exists,
 * and if it does not, throws a NullPointerException naming its ID.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalbedex.android_tv.R;

public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView webviewPlayerView;

  @NonNull
  public final ConstraintLayout youtubePlayerViewLayout;

  private ActivityWebViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView webviewPlayerView, @NonNull ConstraintLayout youtubePlayerViewLayout) {
    this.rootView = rootView;
    this.webviewPlayerView = webviewPlayerView;
    this.youtubePlayerViewLayout = youtubePlayerViewLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that inflate returns the layout root rather than the parent. Attaching
    // happens below, and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebViewBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.webview_player_view;
      WebView webviewPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (webviewPlayerView == null) {
        break missingId;
      }

      // The root itself fills this field, so it needs no lookup or null check and is the same
      // object that getRoot returns. A root that is not a ConstraintLayout fails here with
      // ClassCastException.
      ConstraintLayout youtubePlayerViewLayout = (ConstraintLayout) rootView;

      return new ActivityWebViewBinding((ConstraintLayout) rootView, webviewPlayerView,
          youtubePlayerViewLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
