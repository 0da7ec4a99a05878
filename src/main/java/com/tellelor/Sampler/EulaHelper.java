/*
 * Shows a one-time agreement dialog for each app version code, then hands control back to
 * MainActivity.initApp once the user has agreed, now or earlier. checkUserAgreement builds a
 * preference key from the version code and reads it from the default shared preferences. If the
 * key is set it continues at once. Otherwise it shows a dialog whose Agree button stores the key
 * before continuing, and whose Exit button finishes the activity.
 */
package com.tellelor.Sampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class EulaHelper
{
  private MainActivity parentActivity; 
  private String EULA_PREFIX = "eula_";

  public EulaHelper(Activity context)
  {
    // The context must be a MainActivity, since the cast throws ClassCastException for any other
    // Activity, and initApp and finish are later called on it.
    parentActivity = (MainActivity)context;
  }
  
  private PackageInfo getPackageInfo()
  {
    PackageInfo pi = null;
    try
    {
      // Only versionCode and versionName are read from the result; on NameNotFoundException the
      // stack trace is printed and null is returned.
      pi = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(),
          PackageManager.GET_ACTIVITIES);
    } 
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    return pi; 
  }

  public void checkUserAgreement()
  {
    final PackageInfo versionInfo = getPackageInfo();

    // The eulaKey changes every time you increment the version number in the AndroidManifest.xml
    final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
    // For versionCode 7 the key is eula_7; a missing key reads as false, so a fresh install or a
    // raised version code shows the dialog again.
    boolean hasBeenShown = prefs.getBoolean(eulaKey, false);

    // force eula / show eula
    if(!hasBeenShown)
    {
      // Show the Eula
      String title = parentActivity.getString(R.string.app_name) + " v" + versionInfo.versionName;
      
      TextView tv = new TextView(parentActivity);
      tv.setText(parentActivity.getString(R.string.eula));

      // Create the dialog link using inner classes
      // Then show the dialog
      android.app.AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity)
          .setTitle(title).setMessage(parentActivity.getString(R.string.eula))
          .setPositiveButton("Agree", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
              // Mark this version as read.
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean(eulaKey, true);
              // commit writes synchronously, so the flag is stored before initApp starts the next
              // activity and finishes this one.
              editor.commit();
              dialogInterface.dismiss();
              parentActivity.initApp();
            }
          }).setNegativeButton("Exit", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              parentActivity.finish();
            }
          });
      // The dialog cannot be cancelled, so back presses or outside taps cannot dismiss it and the
      // user must pick Agree or Exit.
      builder.setCancelable(false);
      builder.create().show();
    } 
    else
    {
      parentActivity.initApp();
    }
  }
}
