/*
 * Wraps the views of the activity_assign layout in one object so callers reach each child through
 * a field instead of repeated lookups. Both inflate overloads end in bind, and a caller holding an
 * already inflated root can call bind directly. bind finds all fifteen child views by ID in a
 * fixed order. It builds an instance only when every one is found, and otherwise throws with the
 * resource name of the first ID it could not find.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.dalbedex.android_tv.R;

public final class ActivityAssignBinding implements ViewBinding {
  /**
   * Root of the layout as handed to bind; it is private, so callers reach it only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and set once in the private constructor, so the references never
   * change for the life of the binding. Every one is non-null because bind builds no instance
   * while any lookup returns null.
   */
  @NonNull
  public final TextView assignTitle;

  @NonNull
  public final AppCompatButton btnAssign;

  @NonNull
  public final EditText editTextIp;

  @NonNull
  public final EditText editTextPort;

  @NonNull
  public final ConstraintLayout firstSwitchContainer;

  @NonNull
  public final ConstraintLayout hostNameContainer;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ConstraintLayout portContainer;

  @NonNull
  public final ConstraintLayout secondSwitchContainer;

  @NonNull
  public final TextView textViewHttpOrSsl;

  @NonNull
  public final TextView textViewIpAddressOrHostName;

  @NonNull
  public final SwitchMaterial toggleHttpOrSsl;

  @NonNull
  public final SwitchMaterial toggleIpAddressOrHostname;

  @NonNull
  public final TextView tvDefaultPort;

  @NonNull
  public final TextView tvVersionIndicator;

  /**
   * Private, so bind is the only way to create an instance, and that guarantees every argument was
   * found. The constructor only stores the references and does no checking of its own.
   */
  private ActivityAssignBinding(@NonNull ConstraintLayout rootView, @NonNull TextView assignTitle,
      @NonNull AppCompatButton btnAssign, @NonNull EditText editTextIp,
      @NonNull EditText editTextPort, @NonNull ConstraintLayout firstSwitchContainer,
      @NonNull ConstraintLayout hostNameContainer, @NonNull ImageView logo,
      @NonNull ConstraintLayout portContainer, @NonNull ConstraintLayout secondSwitchContainer,
      @NonNull TextView textViewHttpOrSsl, @NonNull TextView textViewIpAddressOrHostName,
      @NonNull SwitchMaterial toggleHttpOrSsl, @NonNull SwitchMaterial toggleIpAddressOrHostname,
      @NonNull TextView tvDefaultPort, @NonNull TextView tvVersionIndicator) {
    this.rootView = rootView;
    this.assignTitle = assignTitle;
    this.btnAssign = btnAssign;
    this.editTextIp = editTextIp;
    this.editTextPort = editTextPort;
    this.firstSwitchContainer = firstSwitchContainer;
    this.hostNameContainer = hostNameContainer;
    this.logo = logo;
    this.portContainer = portContainer;
    this.secondSwitchContainer = secondSwitchContainer;
    this.textViewHttpOrSsl = textViewHttpOrSsl;
    this.textViewIpAddressOrHostName = textViewIpAddressOrHostName;
    this.toggleHttpOrSsl = toggleHttpOrSsl;
    this.toggleIpAddressOrHostname = toggleIpAddressOrHostname;
    this.tvDefaultPort = tvDefaultPort;
    this.tvVersionIndicator = tvVersionIndicator;
  }

  /**
   * Satisfies ViewBinding by returning the view passed to bind, which bind has already cast to
   * ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssignBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is created with no parent to take layout
    // parameters from and is attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true. The parent is still
    // passed so the root gets layout parameters suited to it, and the attach is then done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_assign, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAssignBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that after a break it still holds the ID of the
    // lookup that failed.
    int id;
    missingId: {
      // Each step sets id before searching and breaks out of missingId on null. Because lookups
      // run in this order, if both logo and port_container were absent, id would hold R.id.logo
      // and the error would name logo.
      id = R.id.assign_title;
      // findChildViewById searches beneath rootView for the ID. A found view of a different type
      // than the variable fails here with ClassCastException instead of being reported as missing.
      TextView assignTitle = ViewBindings.findChildViewById(rootView, id);
      if (assignTitle == null) {
        break missingId;
      }

      id = R.id.btn_assign;
      AppCompatButton btnAssign = ViewBindings.findChildViewById(rootView, id);
      if (btnAssign == null) {
        break missingId;
      }

      id = R.id.editText_ip;
      EditText editTextIp = ViewBindings.findChildViewById(rootView, id);
      if (editTextIp == null) {
        break missingId;
      }

      id = R.id.editText_port;
      EditText editTextPort = ViewBindings.findChildViewById(rootView, id);
      if (editTextPort == null) {
        break missingId;
      }

      id = R.id.firstSwitchContainer;
      ConstraintLayout firstSwitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (firstSwitchContainer == null) {
        break missingId;
      }

      id = R.id.hostNameContainer;
      ConstraintLayout hostNameContainer = ViewBindings.findChildViewById(rootView, id);
      if (hostNameContainer == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.port_container;
      ConstraintLayout portContainer = ViewBindings.findChildViewById(rootView, id);
      if (portContainer == null) {
        break missingId;
      }

      id = R.id.secondSwitchContainer;
      ConstraintLayout secondSwitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (secondSwitchContainer == null) {
        break missingId;
      }

      id = R.id.textViewHttpOrSsl;
      TextView textViewHttpOrSsl = ViewBindings.findChildViewById(rootView, id);
      if (textViewHttpOrSsl == null) {
        break missingId;
      }

      id = R.id.textViewIpAddressOrHostName;
      TextView textViewIpAddressOrHostName = ViewBindings.findChildViewById(rootView, id);
      if (textViewIpAddressOrHostName == null) {
        break missingId;
      }

      id = R.id.toggleHttpOrSsl;
      SwitchMaterial toggleHttpOrSsl = ViewBindings.findChildViewById(rootView, id);
      if (toggleHttpOrSsl == null) {
        break missingId;
      }

      id = R.id.toggleIpAddressOrHostname;
      SwitchMaterial toggleIpAddressOrHostname = ViewBindings.findChildViewById(rootView, id);
      if (toggleIpAddressOrHostname == null) {
        break missingId;
      }

      id = R.id.tv_default_port;
      TextView tvDefaultPort = ViewBindings.findChildViewById(rootView, id);
      if (tvDefaultPort == null) {
        break missingId;
      }

      id = R.id.tv_version_indicator;
      TextView tvVersionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionIndicator == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast requires the layout's root to be
      // a ConstraintLayout, and any other root type throws ClassCastException.
      return new ActivityAssignBinding((ConstraintLayout) rootView, assignTitle, btnAssign,
          editTextIp, editTextPort, firstSwitchContainer, hostNameContainer, logo, portContainer,
          secondSwitchContainer, textViewHttpOrSsl, textViewIpAddressOrHostName, toggleHttpOrSsl,
          toggleIpAddressOrHostname, tvDefaultPort, tvVersionIndicator);
    }
    // Reached only through a break. getResourceName turns the integer ID into its full resource
    // name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
