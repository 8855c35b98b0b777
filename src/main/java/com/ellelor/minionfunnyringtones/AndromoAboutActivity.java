package com.ellelor.minionfunnyringtones;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
   /*
      AndromoAboutActivity
      Provides a simple implementation for the About screen.
    */

   protected Toolbar toolbar;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.about_layout);

      // The toolbar must become the support action bar before getSupportActionBar() is read below;
      // without a toolbar, any action bar the theme supplies gets the title and up arrow.
      toolbar = findViewById(R.id.toolbar);
      if (toolbar != null)
      {
         setSupportActionBar(toolbar);
      }

      ActionBar ab = getSupportActionBar();
      if (ab != null)
      {
         ab.show();
         ab.setDisplayShowHomeEnabled(false);
         ab.isShowing();
         ab.setDisplayHomeAsUpEnabled(true);
         ab.setHomeButtonEnabled(true);

         // The about title template takes the app name as its format argument.
         String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
         ab.setTitle(title);
      }

      TextView appVersion = findViewById(R.id.app_version);
      if (appVersion != null)
      {
         String versionName = VersionInfo.getVersionName(this);
         // The formatted text is parsed as HTML, so markup in the template or the version name is
         // rendered, not shown literally.
         appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, versionName)));
      }
      TextView appDeveloper = findViewById(R.id.app_developer);
      if (appDeveloper != null)
      {
         String developerString = "<b>Studios</b>";
         // The developer name arrives wrapped in bold tags, which Html.fromHtml turns into bold
         // text.
         appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, developerString)));
         appDeveloper.setVisibility(View.VISIBLE);
      }
      TextView buildVersion = findViewById(R.id.build_version);
      if (buildVersion != null)
      {
         buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
      }
      TextView copyright = findViewById(R.id.copyright);
      if (copyright != null)
      {
         copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
      }

      // The analytics notice, logo, banner, product about view and custom text are hidden; only
      // the separator is made visible.
      View analyticsNotice = findViewById(R.id.analytics_notice);
      if (analyticsNotice != null)
      {
         analyticsNotice.setVisibility(View.GONE);
      }

      View separator = findViewById(R.id.about_separator);
      if (separator != null)
      {
         separator.setVisibility(View.VISIBLE);
      }
      View aboutAndromo = findViewById(R.id.about_andromo);
      if (aboutAndromo != null)
      {
         aboutAndromo.setVisibility(View.GONE);
      }
      View andromoLogo = findViewById(R.id.andromo_logo);
      if (andromoLogo != null)
      {
         andromoLogo.setVisibility(View.GONE);
      }
      View andromoBanner = findViewById(R.id.andromo_banner);
      if (andromoBanner != null)
      {
         andromoBanner.setVisibility(View.GONE);
      }
      TextView customText = findViewById(R.id.custom_text);
      if (customText != null)
      {
         customText.setVisibility(View.GONE);
      }
   }

   @Override
   protected void onStart()
   {
      super.onStart();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();
      // android.R.id.home is the up arrow enabled above; after finish() the item still goes to the
      // superclass, whose result is returned.
      if (id == android.R.id.home)
      {
         finish();
      }
      return super.onOptionsItemSelected(item);
   }
}
