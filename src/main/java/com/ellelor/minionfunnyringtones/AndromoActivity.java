/*
 * Gives each screen its content, toolbar and Up and About handling; onCreate first calls the
 * subclass's setContentView(), then installs the layout's toolbar when the subclass enables one,
 * then shows the Up arrow when isParentReachable() is true. The About item is added by the
 * three-argument onCreateOptionsMenu, which HomeDashboardActivity calls from its own override.
 * onOptionsItemSelected opens AndromoAboutActivity for that item and, for Home, goes back to the
 * first class name in getParentClassNamesArray().
 */
package com.ellelor.minionfunnyringtones;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the toolbar, handles Up and the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
   /*
      AndromoActivity
      Subclasses give their content in setContentView() and their parent screens in
      getParentClassNamesArray().
    */

   public static class ParentNavHelper
   {
      /** True when the first parent class is an activity declared in the manifest. */
      public boolean canReachParent(AndromoActivity activity, String style)
      {
         // With no parent names there is no screen to go Up to, so this is false.
         String[] parents = activity.getParentClassNamesArray();
         if (parents == null || parents.length == 0)
         {
            return false;
         }
         try
         {
            // getActivityInfo throws NameNotFoundException when the class is not a declared
            // activity of this package; its result is discarded, since only whether it throws
            // matters.
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
            return true;
         }
         catch (PackageManager.NameNotFoundException e)
         {
            return false;
         }
      }
   }

   protected abstract String getActivityTypeForAnalytics();

   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isParentReachable();

   protected abstract boolean isDetailActivity();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract void onToolbarSwatchReady(int color, int textColor);

   protected abstract void setContentView();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The content must be set first, or findViewById below finds no toolbar.
      setContentView();

      if (isToolbarEnabled())
      {
         Toolbar toolbar = findViewById(R.id.toolbar);
         // A layout without R.id.toolbar keeps whatever action bar the theme gives, which may be
         // none.
         if (toolbar != null)
         {
            setSupportActionBar(toolbar);
         }
      }
      ActionBar ab = getSupportActionBar();
      // ab is null when neither a toolbar nor the theme supplies an action bar; the Up arrow also
      // needs a reachable parent.
      if (ab != null && isParentReachable())
      {
         ab.setDisplayHomeAsUpEnabled(true);
      }
   }

   protected void setToolbarTitle(int titleRes)
   {
      setTitle(titleRes);
   }

   public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAboutAsAction)
   {
      MenuItem about = menu.add(Menu.NONE, R.id.about, Menu.NONE, R.string.menu_about);
      // true lets the About item sit in the bar when there is room; false keeps it in the overflow
      // menu.
      about.setShowAsAction(showAboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();
      if (id == R.id.about)
      {
         startActivity(new Intent(this, AndromoAboutActivity.class));
         return true;
      }
      // When no parent is reachable, Home falls through to the superclass.
      if (id == android.R.id.home && isParentReachable())
      {
         // Up returns to the existing parent screen rather than stacking a new one.
         Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
         parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         startActivity(parent);
         // This screen is finished so it does not stay below the parent when the parent was not
         // already in the task.
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
