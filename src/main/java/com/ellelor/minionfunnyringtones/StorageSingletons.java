package com.ellelor.minionfunnyringtones;

/**
 * The app's storage singleton, created on first use of its holder.
 */
public class StorageSingletons
{
   public static class Holder
   {
      public static final StorageSingletons INSTANCE = new StorageSingletons();
   }
}
