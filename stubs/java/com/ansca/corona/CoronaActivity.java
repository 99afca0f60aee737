// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The engine's activity: its overlay view is where plug-ins put native views. */
public class CoronaActivity extends Activity {
  private FrameLayout fOverlay;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fOverlay = new FrameLayout(this);
    setContentView(fOverlay);
  }

  public ViewGroup getOverlayView() {
    return fOverlay;
  }
}
