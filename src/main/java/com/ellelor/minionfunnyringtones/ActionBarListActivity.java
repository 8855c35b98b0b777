package com.ellelor.minionfunnyringtones;

import android.widget.AdapterView;

/**
 * Subclasses must implement onItemClick to receive list item clicks.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
   /*
      ActionBarListActivity
      Base for an AndromoActivity that handles list item clicks.
    */
}
