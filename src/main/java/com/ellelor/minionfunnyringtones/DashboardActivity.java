/*
 * Supplies AndromoActivity's hooks for a top-level screen: an empty parent list and
 * isParentReachable() false keep the Up arrow hidden and send Home to the superclass, and the
 * toolbar is always enabled while the colour callback does nothing.
 */
package com.ellelor.minionfunnyringtones;

/**
 * The app's top screen: it has no parent to navigate Up to.
 */
public abstract class DashboardActivity extends AndromoActivity
{
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Dashboard";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return new String[0];
   }

   @Override
   protected boolean isParentReachable()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
   }
}
