/*
 * Drives the app headlessly under Robolectric: start opens the package's launch activity, then
 * reads newline-separated steps from the start.steps system property and, for each one, acts on
 * the current screen, settles and prints. A list of activity controllers stands in for the back
 * stack: open pushes onto it, settle pushes or pops depending on what the step started or
 * finished, and top reads its last entry. screen, find, back and print act on the latest showing
 * dialog first, and otherwise on the top activity's window. Each print writes the visible texts,
 * the toolbar menu and a numbered PNG.
 */
package com.ellelor.minionfunnyringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test): launches the app as a home screen would, applies the steps of the
 * start.steps property in order and prints the screen after each, writing target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  /**
   * Back stack of live controllers, with the last entry on top; it is empty only before the first
   * open, so top must not be called before then.
   */
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /**
   * Picture counter; the "start" print gets screen-0.png and each later print takes the next
   * number.
   */
  private int shot;
  /**
   * Kept so settle can hand over services started during a step.
   */
  private Host host;

  @Test
  public void start() throws Exception {
    host = new Host();
    Application app = host.app;
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    open(launch);
    print("start");
    // Steps are separated by newlines; with the property unset the single empty step is skipped,
    // so only the start screen is printed.
    for (String step : System.getProperty("start.steps", "").split("\n")) {
      if (step.trim().isEmpty()) continue;
      // Only the first colon splits, so "tap:a:b" looks for the text "a:b"; the verb is trimmed
      // only when there is no colon, and the argument keeps its spaces and must match the text
      // exactly.
      int colon = step.indexOf(':');
      String verb = colon < 0 ? step.trim() : step.substring(0, colon);
      String arg = colon < 0 ? "" : step.substring(colon + 1);
      switch (verb) {
        // "context" is handled exactly like a plain tap.
        case "tap": case "context": click(find(arg), false); break;
        case "longpress": click(find(arg), true); break;
        case "menu": chooseMenu(arg); break;
        case "back": back(); break;
        default: throw new IllegalArgumentException("unknown step " + step);
      }
      // Settle comes before print so the printed screen is the one the step led to.
      settle();
      print(step);
    }
  }

  private Activity top() {
    return stack.get(stack.size() - 1).get();
  }

  private void open(Intent intent) throws Exception {
    // The intent must name an explicit component, whose class is loaded and required to be an
    // Activity.
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // With FLAG_ACTIVITY_CLEAR_TOP and the class already on the stack, the nearest instance from
    // the top is reused: screens above it are destroyed top-down and it is restarted. For example,
    // with A, B, C open, opening A destroys C and then B and resumes A.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (stack.get(i).get().getClass() == cls) {
          while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
          stack.get(i).restart().resume();
          return;
        }
      }
    }
    // The previous top is only paused and stopped, not destroyed, so settle can resume it when the
    // new screen finishes.
    if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
    stack.add(Robolectric.buildActivity(cls, intent).setup());
    // Runs main-thread work posted during the new activity's setup.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts what the step started and drops a finished screen, as the system would. */
  private void settle() throws Exception {
    host.deliverStartedServices();
    // Lets 100 ms of main-looper time pass so delayed posts from the step run before the started
    // activity is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent next = shadowOf(top()).getNextStartedActivity();
    boolean finished = top().isFinishing();
    // An explicit intent is opened in-process; if its starter also finished, the starter is
    // removed first so a later back does not return to it.
    if (next != null && next.getComponent() != null) {
      if (finished) stack.remove(stack.size() - 1).pause().stop().destroy();
      open(next);
    } else if (next != null) {
      // Another app's screen (a chooser, the system settings): shown as the intent it received.
      Intent target = next.getParcelableExtra(Intent.EXTRA_INTENT);
      Intent shown = target != null ? target : next;
      System.out.println("  sent " + shown.getAction() + (shown.getExtras() != null ? " " + shown.getExtras() : ""));
    } else if (finished && stack.size() > 1) {
      stack.remove(stack.size() - 1).pause().stop().destroy();
      stack.get(stack.size() - 1).restart().resume();
    }
    // Drains the work posted by the resume or the new screen before print reads it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Only the most recent dialog is checked, so an older dialog still showing beneath a dismissed
   * newer one is not seen.
   */
  private View screen() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
    return top().getWindow().getDecorView();
  }

  private View find(String text) {
    View found = find(screen(), text);
    if (found == null) throw new IllegalArgumentException("no \"" + text + "\" on the screen");
    return found;
  }

  /**
   * Depth-first search in child order where the first match wins; a subtree that is not VISIBLE is
   * skipped whole, and the match is exact and case-sensitive.
   */
  private static View find(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Clicks the view or its nearest ancestor that takes the click, as a finger would. */
  private static void click(View view, boolean longPress) {
    // Climbs from the matched text view toward the window root.
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      // A row of a list or grid is clicked through its AdapterView, so the item-click listener
      // gets the row's position and id as a real tap would; a long press goes to the row view
      // itself.
      if (v.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        if (longPress) v.performLongClick();
        else list.performItemClick(v, position, list.getItemIdAtPosition(position));
        return;
      }
      // Outside lists, a tap needs a click listener or a clickable view and a long press needs a
      // long-clickable one; the first such ancestor gets it.
      if (longPress ? v.isLongClickable() : v.hasOnClickListeners() || v.isClickable()) {
        if (longPress) v.performLongClick();
        else v.performClick();
        return;
      }
    }
    throw new IllegalArgumentException("nothing takes the click");
  }

  private void chooseMenu(String title) throws Exception {
    Activity activity = top();
    MenuItem item = findItem(menuOf(activity), title);
    if (item == null) throw new IllegalArgumentException("no menu item \"" + title + "\"");
    // The item is passed as an options-menu selection; if the activity does not consume it and it
    // has a submenu, an extra print is made, and later menu steps reach the submenu items through
    // findItem's recursion.
    if (!activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item) && item.hasSubMenu()) {
      print("submenu " + title);
    }
  }

  private static Menu menuOf(Activity activity) {
    // The cast fails unless the activity has a Toolbar with this id; print checks this first, but
    // chooseMenu does not.
    View toolbar = activity.findViewById(R.id.toolbar);
    return ((Toolbar) toolbar).getMenu();
  }

  /**
   * Depth-first over items and submenus; only visible items match, but a hidden item's submenu is
   * still searched.
   */
  private static MenuItem findItem(Menu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.isVisible() && title.contentEquals(item.getTitle())) return item;
      if (item.hasSubMenu()) {
        MenuItem sub = findItem(item.getSubMenu(), title);
        if (sub != null) return sub;
      }
    }
    return null;
  }

  private void back() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A showing dialog is cancelled, which runs its cancel handling, instead of the activity's
    // back handling.
    if (dialog != null && dialog.isShowing()) dialog.cancel();
    else top().onBackPressed();
  }

  private void print(String step) throws Exception {
    System.out.println("=== after " + step + ": " + top().getClass().getSimpleName());
    printTexts(screen(), "  ");
    // The menu line is printed only when the activity's own window is on screen and it has a
    // Toolbar, and it lists only the visible top-level items.
    if (screen() == top().getWindow().getDecorView() && top().findViewById(R.id.toolbar) instanceof Toolbar) {
      Menu menu = menuOf(top());
      StringBuilder titles = new StringBuilder();
      for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.append(" [").append(menu.getItem(i).getTitle()).append(']');
      System.out.println("  menu:" + titles);
    }
    View root = screen();
    // A view with no size yet gets a 1x1 bitmap, because createBitmap rejects zero dimensions.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target folder must already exist.
    File png = new File("target/screen-" + (shot++) + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  picture: " + png.getPath());
  }

  /**
   * Prints every nonempty text in visible subtrees in depth-first order, all at the same indent.
   */
  private static void printTexts(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
    }
  }
}
