package app.filebrowser;

import android.app.Fragment;

/**
 * Implemented by the hosting activity; each fragment reports itself here
 * when it is started.
 */
public interface BackHandledInterface{

  /**
   * Called from onStart of each fragment, so the host always holds the fragment most recently
   * started.
   */
  void setSelectedFragment(Fragment backHandledFragment);
}
