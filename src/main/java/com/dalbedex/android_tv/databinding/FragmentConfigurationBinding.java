/*
 * Wraps the inflated configuration screen layout and holds its fifteen child views (buttons, text
 * fields, switches, labels, guidelines and a logo) in final fields, so a fragment can reach them
 * without repeated lookups. An instance comes from inflate, which inflates the layout resource and
 * passes the result to bind, or from bind called on a view that is already inflated. bind looks up
 * every child by resource ID and throws if any is missing, so a finished binding never holds a
 * null view. The root must be a ConstraintLayout, or the cast in bind fails.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.dalbedex.android_tv.R;

public final class FragmentConfigurationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnConfiguration;

  @NonNull
  public final TextView configurationTitle;

  @NonNull
  public final Guideline contentEndGuideline;

  @NonNull
  public final Guideline contentStartGuideline;

  @NonNull
  public final EditText editTextIp;

  @NonNull
  public final EditText editTextPort;

  @NonNull
  public final Guideline inputColumnStartGuideline;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final Guideline portHintStartGuideline;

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
   * Private, so only bind creates instances, and only after every lookup has found its view.
   */
  private FragmentConfigurationBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnConfiguration, @NonNull TextView configurationTitle,
      @NonNull Guideline contentEndGuideline, @NonNull Guideline contentStartGuideline,
      @NonNull EditText editTextIp, @NonNull EditText editTextPort,
      @NonNull Guideline inputColumnStartGuideline, @NonNull ImageView logo,
      @NonNull Guideline portHintStartGuideline, @NonNull TextView textViewHttpOrSsl,
      @NonNull TextView textViewIpAddressOrHostName, @NonNull SwitchMaterial toggleHttpOrSsl,
      @NonNull SwitchMaterial toggleIpAddressOrHostname, @NonNull TextView tvDefaultPort,
      @NonNull TextView tvVersionIndicator) {
    this.rootView = rootView;
    this.btnConfiguration = btnConfiguration;
    this.configurationTitle = configurationTitle;
    this.contentEndGuideline = contentEndGuideline;
    this.contentStartGuideline = contentStartGuideline;
    this.editTextIp = editTextIp;
    this.editTextPort = editTextPort;
    this.inputColumnStartGuideline = inputColumnStartGuideline;
    this.logo = logo;
    this.portHintStartGuideline = portHintStartGuideline;
    this.textViewHttpOrSsl = textViewHttpOrSsl;
    this.textViewIpAddressOrHostName = textViewIpAddressOrHostName;
    this.toggleHttpOrSsl = toggleHttpOrSsl;
    this.toggleIpAddressOrHostname = toggleIpAddressOrHostname;
    this.tvDefaultPort = tvDefaultPort;
    this.tvVersionIndicator = tvVersionIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, LayoutInflater ignores the root's layout_ attributes. Use
    // the three-argument form when the root's size and margins from the XML must apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. With true, LayoutInflater would return the parent
    // rather than the layout's root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.fragment_configuration, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws. Adding the view by
    // hand keeps the parent's layout params from inflation and still returns the layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigurationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID in id before its lookup, so breaking out of this block leaves id
    // holding the first ID that was not found.
    missingId: {
      // The order of these lookups only decides which missing ID is reported when several are
      // absent. Lookups after the first failure are never reached.
      id = R.id.btn_configuration;
      // findChildViewById searches below rootView for the ID and returns null when nothing
      // matches. That null is the only signal the break checks rely on.
      AppCompatButton btnConfiguration = ViewBindings.findChildViewById(rootView, id);
      if (btnConfiguration == null) {
        break missingId;
      }

      id = R.id.configuration_title;
      TextView configurationTitle = ViewBindings.findChildViewById(rootView, id);
      if (configurationTitle == null) {
        break missingId;
      }

      id = R.id.contentEndGuideline;
      Guideline contentEndGuideline = ViewBindings.findChildViewById(rootView, id);
      if (contentEndGuideline == null) {
        break missingId;
      }

      id = R.id.contentStartGuideline;
      Guideline contentStartGuideline = ViewBindings.findChildViewById(rootView, id);
      if (contentStartGuideline == null) {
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

      id = R.id.inputColumnStartGuideline;
      Guideline inputColumnStartGuideline = ViewBindings.findChildViewById(rootView, id);
      if (inputColumnStartGuideline == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.portHintStartGuideline;
      Guideline portHintStartGuideline = ViewBindings.findChildViewById(rootView, id);
      if (portHintStartGuideline == null) {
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

      // Reached only when all fifteen lookups succeed. The cast throws ClassCastException if the
      // inflated root is not a ConstraintLayout.
      return new FragmentConfigurationBinding((ConstraintLayout) rootView, btnConfiguration,
          configurationTitle, contentEndGuideline, contentStartGuideline, editTextIp, editTextPort,
          inputColumnStartGuideline, logo, portHintStartGuideline, textViewHttpOrSsl,
          textViewIpAddressOrHostName, toggleHttpOrSsl, toggleIpAddressOrHostname, tvDefaultPort,
          tvVersionIndicator);
    }
    // Reached only through a break. For example, if editText_port is absent, id still holds
    // R.id.editText_port, and getResourceName turns it into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, not ClassCastException, so callers see
    // one exception type whichever child is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
