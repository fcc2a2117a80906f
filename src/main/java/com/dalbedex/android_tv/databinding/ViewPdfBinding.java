/*
 * Wraps the view_pdf layout, whose root is a RelativeLayout holding a PDFView, so callers reach
 * the viewer through a typed field. Both inflate overloads end in bind, which looks up the child
 * by ID once and throws if it is absent.
 */
package com.dalbedex.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;
import com.dalbedex.android_tv.R;

public final class ViewPdfBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PDFView pdfView;

  private ViewPdfBinding(@NonNull RelativeLayout rootView, @NonNull PDFView pdfView) {
    this.rootView = rootView;
    this.pdfView = pdfView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPdfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false applies the parent's layout params without attaching; attaching happens below
    // only on request, so parent must be non-null then.
    View root = inflater.inflate(R.layout.view_pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPdfBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this labeled block past construction to the error below.
    missingId: {
      id = R.id.pdfView;
      PDFView pdfView = (PDFView) ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout, otherwise ClassCastException.
      return new ViewPdfBinding((RelativeLayout) rootView, pdfView);
    }
    // Turns the numeric ID into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
