package com.ellelor.minionfunnyringtones;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of onCreatePreferences() is final and empty, so subclasses cannot replace it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
   /*
      AndromoPreferencesFragment
      Provides a base implementation for preferences using PreferenceFragmentCompat.

      All functionality is provided by the base class, PreferenceFragmentCompat.
    */

   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
   }
}
