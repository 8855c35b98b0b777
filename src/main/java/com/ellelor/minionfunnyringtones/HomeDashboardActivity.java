/*
 * Shows the two soundboard titles in a list and opens the class at the tapped position.
 */
package com.ellelor.minionfunnyringtones;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the soundboards and opens the one tapped.
 */
public class HomeDashboardActivity extends ActionBarListDashboardActivity
{
   /**
    * Indexed by list position, so it must stay in the same order and length as the titles below.
    */
   private static final Class<?>[] SOUNDBOARDS = { Audio195048.class, Audio195050.class };

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.dashboard_main);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      String[] titles = { getString(R.string.Audio195048_activity_title), getString(R.string.Audio195050_activity_title) };
      ListView list = findViewById(R.id.dashboard_list);
      list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
      // The activity itself handles taps through onItemClick.
      list.setOnItemClickListener(this);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // false keeps the About item in the overflow menu on this screen.
      return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      // position is the index of the tapped title, which picks the class at the same index.
      startActivity(new Intent(this, SOUNDBOARDS[position]));
   }
}
