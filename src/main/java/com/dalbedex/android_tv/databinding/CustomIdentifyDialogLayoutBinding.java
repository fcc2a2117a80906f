/*
 * Binds the custom_identify_dialog_layout layout, exposing its three text views, its logo image
 * and the containerIps layout as fields. Callers either inflate through inflate or wrap an
 * existing root with bind. bind looks up the five children in order and either returns a full
 * binding or throws a NullPointerException naming the first one missing.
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

public final class CustomIdentifyDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView agentIp;

  @NonNull
  public final ConstraintLayout containerIps;

  @NonNull
  public final TextView locationName;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView serverIp;

  private CustomIdentifyDialogLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView agentIp, @NonNull ConstraintLayout containerIps,
      @NonNull TextView locationName, @NonNull ImageView logo, @NonNull TextView serverIp) {
    this.rootView = rootView;
    this.agentIp = agentIp;
    this.containerIps = containerIps;
    this.locationName = locationName;
    this.logo = logo;
    this.serverIp = serverIp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomIdentifyDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomIdentifyDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root, which bind needs. When attachToParent
    // is true the root is added to the parent afterwards, so the parent must then be non-null.
    View root = inflater.inflate(R.layout.custom_identify_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomIdentifyDialogLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its ID.
    int id;
    // id is updated before each lookup so that, after a break, it names the view that was not
    // found. For example, if only server_ip is absent, the four earlier lookups succeed and the
    // message names server_ip.
    missingId: {
      id = R.id.agent_ip;
      TextView agentIp = ViewBindings.findChildViewById(rootView, id);
      if (agentIp == null) {
        break missingId;
      }

      id = R.id.container_ips;
      ConstraintLayout containerIps = ViewBindings.findChildViewById(rootView, id);
      if (containerIps == null) {
        break missingId;
      }

      id = R.id.locationName;
      TextView locationName = ViewBindings.findChildViewById(rootView, id);
      if (locationName == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.server_ip;
      TextView serverIp = ViewBindings.findChildViewById(rootView, id);
      if (serverIp == null) {
        break missingId;
      }

      // Built only once all five views are found. The root is cast to ConstraintLayout here, so a
      // root of another type throws ClassCastException.
      return new CustomIdentifyDialogLayoutBinding((ConstraintLayout) rootView, agentIp,
          containerIps, locationName, logo, serverIp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
