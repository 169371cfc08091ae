/*
 * Replaces SearchManager.getSearchableInfo under Robolectric so search lookups read the app's
 * manifest. It loads the activity's meta-data, follows android.app.default_searchable to the named
 * activity when present, and builds SearchableInfo from that activity's meta-data. It returns null
 * when either activity is unknown.
 */
package com.almero.app.calendarmap;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The host's part of search: the system builds each activity's SearchableInfo from the manifest
 * (android.app.searchable, or the android.app.default_searchable activity's), which Robolectric
 * leaves to the test. Registered in robolectric.properties.
 */
@Implements(SearchManager.class)
public class SearchablesShadow extends ShadowSearchManager {
    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName name) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
            String target = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
            if (target != null) {
                // A name with a leading dot is relative to the package, so ".Search" in package
                // a.b becomes a.b.Search.
                String cls = target.startsWith(".") ? name.getPackageName() + target : target;
                info = pm.getActivityInfo(new ComponentName(name.getPackageName(), cls), PackageManager.GET_META_DATA);
            }
            return SearchableInfo.getActivityMetaData(context, info, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
