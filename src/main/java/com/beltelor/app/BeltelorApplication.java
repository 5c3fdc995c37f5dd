package com.beltelor.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class BeltelorApplication
extends Application
{
	/**
	 * Deletes a few stale data files once, then records that in shared preferences.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		try {
			// The "fixed1" key makes the cleanup run only once per install. Clearing app data runs
			// it again.
			SharedPreferences sp = getSharedPreferences( "google_bug_154855417", MODE_PRIVATE );

			if ( !sp.contains( "fixed1" ) ) {
				final String[] files = new String[] {
					"ZoomTables.data",
					"SavedClientParameters.data.cs",
					"DATA_ServerControlledParametersManager.data.v1."+ getBaseContext().getPackageName()
				};

				for ( String file : files ) {
					File path = new File( getFilesDir(), file );
					// delete() returns false for a missing file, and that result is ignored.
					path.delete();
				}

				sp.edit().putBoolean( "fixed1", true ).apply();
			}
		} catch ( Exception e ) {
			// Exceptions in this code are never fatal.
			Log.w( "BelteLor", e );
		}
	}
}
