package com.ellelor.minionfunnyringtones;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication
{
   /*
      AndromoApplication
      Provides a base Application class for any Andromo applications.
    */

   private RefWatcher leakWatcher;
   private static Resources appResources;
   private static Context appContext;

   /** The application context, for code that is handed no Context. */
   static Context getAppContext()
   {
      return appContext;
   }

   @Override
   protected void attachBaseContext(Context base)
   {
      super.attachBaseContext(base);

      // This must run in attachBaseContext so secondary dex files are loadable before onCreate or
      // any later class loading.
      MultiDex.install(this);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      leakWatcher = RefWatcher.DISABLED;

      // These static copies give code without a Context access to resources. They live as long as
      // the process.
      appResources = getResources();

      appContext = getApplicationContext();

      // Reading the holders' instances creates the singletons at start-up
      NetworkSingletons firstNetwork = NetworkSingletons.Holder.INSTANCE;
      NetworkSingletons secondNetwork = NetworkSingletons.Holder.INSTANCE;
      NetworkSingletons thirdNetwork = NetworkSingletons.Holder.INSTANCE;
      NetworkSingletons fourthNetwork = NetworkSingletons.Holder.INSTANCE;

      AnalyticsInit.init();

      StorageSingletons firstStorage = StorageSingletons.Holder.INSTANCE;
      StorageSingletons secondStorage = StorageSingletons.Holder.INSTANCE;
   }
}
