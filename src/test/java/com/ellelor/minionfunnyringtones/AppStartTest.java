/*
 * Boots the app through its launcher intent under Robolectric and checks the dashboard list, both
 * soundboards with their titles and sounds, Up navigation and the About screen. Each test starts
 * again from launch(), which constructs Host so SoundboardService's binder and one-second media
 * info exist before any activity binds. open() turns any intent into a running activity and drains
 * the main looper, so work posted during startup has finished before a test reads views.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * Intents recorded by the shadow carry only a component name, so the class is loaded by that
   * name; setup() runs create, start and resume, and the idle afterwards runs whatever those steps
   * posted to the main looper.
   */
  private static <T extends Activity> T open(Intent intent) throws Exception {
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    @SuppressWarnings("unchecked")
    T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * Opens whatever launch intent the package manager reports for this package, so the test follows
   * the manifest's launcher entry rather than a fixed activity class.
   */
  private static HomeDashboardActivity launch() throws Exception {
    Application app = new Host().app;
    assertTrue(app instanceof AndromoApplication);
    return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  /**
   * The row position is passed as both position and id; the activity the click starts is only
   * recorded by the shadow, so it is fetched and opened by hand.
   */
  private static Activity openSoundboard(int position) throws Exception {
    HomeDashboardActivity home = launch();
    ListView list = home.findViewById(R.id.dashboard_list);
    list.performItemClick(list.getChildAt(position), position, position);
    return open(shadowOf(home).getNextStartedActivity());
  }

  @Test
  public void launcherListsBothSoundboards() throws Exception {
    ListView list = launch().findViewById(R.id.dashboard_list);
    assertEquals(2, list.getCount());
    assertEquals("Funny Sounds", list.getItemAtPosition(0));
    assertEquals("Ringtone Sounds", list.getItemAtPosition(1));
  }

  @Test
  public void eachSoundboardOpensWithItsTitleAndSounds() throws Exception {
    // Each inner array holds the expected action bar title followed by the three sound titles in
    // adapter order; board 0 must open Audio195048 and board 1 Audio195050.
    String[][] expected = { { "Funny Sounds", "Boing", "Giggle", "Whistle" }, { "Ringtone Sounds", "Low Ring", "Mid Ring", "High Ring" } };
    for (int board = 0; board < 2; board++) {
      Activity soundboard = openSoundboard(board);
      assertEquals(board == 0 ? Audio195048.class : Audio195050.class, soundboard.getClass());
      assertEquals(expected[board][0], ((AppCompatActivity) soundboard).getSupportActionBar().getTitle().toString());
      RecyclerView recycler = soundboard.findViewById(R.id.recycler);
      assertEquals(3, recycler.getAdapter().getItemCount());
      for (int row = 0; row < 3; row++) {
        // Reading rows by child index relies on all three rows having been laid out as children of
        // the recycler.
        TextView title = recycler.getChildAt(row).findViewById(R.id.row_title);
        assertEquals(expected[board][row + 1], title.getText().toString());
      }
    }
  }

  @Test
  public void upOnASoundboardReturnsToTheLauncher() throws Exception {
    Activity soundboard = openSoundboard(1);
    // Clicking android.R.id.home simulates Up; the soundboard is expected both to start
    // HomeDashboardActivity and to finish itself.
    assertTrue(shadowOf(soundboard).clickMenuItem(android.R.id.home));
    Intent up = shadowOf(soundboard).getNextStartedActivity();
    assertEquals(HomeDashboardActivity.class.getName(), up.getComponent().getClassName());
    assertTrue(soundboard.isFinishing());
  }

  @Test
  public void aboutOpensFromTheOptionsMenu() throws Exception {
    Activity soundboard = openSoundboard(0);
    assertTrue(shadowOf(soundboard).clickMenuItem(R.id.about));
    Activity about = open(shadowOf(soundboard).getNextStartedActivity());
    assertEquals("About Funny Ringtones", ((AppCompatActivity) about).getSupportActionBar().getTitle().toString());
    TextView version = about.findViewById(R.id.app_version);
    // Only checks that "1.0" appears somewhere in the text, so any label around the version name
    // still passes.
    assertTrue(version.getText().toString().contains("1.0"));
  }
}
