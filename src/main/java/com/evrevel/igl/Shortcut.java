/*
 * Turns app-supplied launcher shortcut data into Android dynamic shortcuts. Each Shortcut instance
 * only carries rank, labels, icon name and a target URI. setDynamicShortcuts converts a whole
 * array into ShortcutInfo objects and hands them to ShortcutManager in one call, but only when
 * hasSupport allows it.
 */
package com.evrevel.igl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

public class Shortcut {
	/**
	 * Matches the API level where ShortcutManager and ShortcutInfo exist; used both for the
	 * annotation and the runtime check.
	 */
	private final static int API_REQUIRED = 25;

	private int rank;
	private String title;
	private String subtitle;
	private String iconName;
	private String uri;

	public Shortcut( @IntRange(from = 0, to = 4) int rank,
	                 @NonNull String title,
	                 @Nullable String subtitle,
	                 @NonNull String iconName,
	                 @NonNull String uri )
	{
		this.rank = rank;
		this.title = title;
		this.subtitle = subtitle;
		this.iconName = iconName;
		this.uri = uri;
	}

	/**
	 * Both the OS level and the app's Shortcuts feature flag must pass.
	 */
	public static boolean hasSupport() {
		// feature 2: dynamic shortcuts
		return ( Build.VERSION.SDK_INT >= API_REQUIRED )
			&& Application.isFeatureEnabled( Application.Feature.Shortcuts );
	}

	@RequiresApi( API_REQUIRED )
	public static void setDynamicShortcuts( final Shortcut[] shortcuts ) {
		// The annotation only informs tooling, so this check is what makes the call do nothing on
		// unsupported devices.
		if ( hasSupport() ) {
			List< ShortcutInfo > shortcutInfos = new ArrayList<>();

			Context context = Activity.instance.getApplicationContext();
			Resources res = Activity.instance.getResources();
			for ( Shortcut shortcut : shortcuts ) {
				// iconName also serves as the shortcut ID, so shortcuts sharing an iconName share
				// an ID.
				ShortcutInfo.Builder builder =
					new ShortcutInfo.Builder( context, shortcut.iconName )
						.setRank( shortcut.rank )
						.setShortLabel( shortcut.title )
						.setIntent( new Intent(
							Intent.ACTION_VIEW,
							Uri.parse( shortcut.uri )
						)
					);

				if ( shortcut.subtitle != null && !shortcut.subtitle.isEmpty() )
					builder.setLongLabel( shortcut.subtitle );

				// For example, iconName "Play" looks up drawable "ic_shortcut_play".
				String iconName = String.format( "ic_shortcut_%1s", shortcut.iconName.toLowerCase() );
				int iconId = res.getIdentifier( iconName, "drawable", Activity.instance.getPackageName() );
				builder.setIcon( Icon.createWithResource( context, iconId ) );

				shortcutInfos.add( builder.build() );
			}

			ShortcutManager shortcutManager = context.getSystemService( ShortcutManager.class );
			// This replaces the app's whole dynamic set, so an empty array clears all of them.
			shortcutManager.setDynamicShortcuts( shortcutInfos );
		}
	}
}
