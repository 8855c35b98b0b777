// Stand-in for android.support.v7.app.ActionBar (appcompat-v7) with the obfuscated members
// AndromoAboutActivity calls, each a pass-through to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
  private final android.app.ActionBar bar;

  public ActionBar(android.app.ActionBar bar) {
    this.bar = bar;
  }

  public void a() {
    bar.show();
  }

  public boolean b() {
    return bar.isShowing();
  }

  public void c(boolean enabled) {
    bar.setDisplayShowHomeEnabled(enabled);
  }

  public void a(boolean enabled) {
    bar.setDisplayHomeAsUpEnabled(enabled);
  }

  public void b(boolean enabled) {
    bar.setHomeButtonEnabled(enabled);
  }

  public void a(String title) {
    bar.setTitle(title);
  }
}
