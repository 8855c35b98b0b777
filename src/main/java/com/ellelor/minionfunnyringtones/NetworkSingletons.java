package com.ellelor.minionfunnyringtones;

/**
 * The app's network singleton, created on first use of its holder.
 */
public class NetworkSingletons
{
   public static class Holder
   {
      public static final NetworkSingletons INSTANCE = new NetworkSingletons();
   }
}
