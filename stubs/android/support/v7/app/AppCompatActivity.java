// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7), which is not on the class path.
// Only the members the app calls, handed on to the framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
  public void setSupportActionBar(Toolbar toolbar) {
    setActionBar(toolbar);
  }

  public ActionBar getSupportActionBar() {
    android.app.ActionBar bar = getActionBar();
    return bar == null ? null : new ActionBar(bar);
  }

  // As in the support FragmentActivity, the framework's retain call reaches the custom hook.
  @Override
  public Object onRetainNonConfigurationInstance() {
    return onRetainCustomNonConfigurationInstance();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    return null;
  }
}
