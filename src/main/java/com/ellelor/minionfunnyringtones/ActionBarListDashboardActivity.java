package com.ellelor.minionfunnyringtones;

import android.widget.AdapterView;

/**
 * Same contract as ActionBarListActivity, but built on DashboardActivity.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
   /*
      ActionBarListDashboardActivity
      Base for a DashboardActivity that handles list item clicks.
    */
}
