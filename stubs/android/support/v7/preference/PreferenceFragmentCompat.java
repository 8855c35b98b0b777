// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (preference-v7) over the framework
// android.app.Fragment; a() stands for its abstract creation hook, called from onCreate.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
  public abstract void a();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    a();
  }
}
