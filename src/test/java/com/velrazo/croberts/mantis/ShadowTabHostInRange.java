package com.velrazo.croberts.mantis;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The host's side, not the app's: Android's TabHost.setCurrentTab returns at once for an index
 * that has no tab, where Robolectric's ShadowTabHost calls the tab listener with a null tag.
 * Registered for every run in robolectric.properties (shadows=).
 */
@Implements(TabHost.class)
public class ShadowTabHostInRange extends ShadowTabHost {
    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(this, "tabSpecs");
        if (index < 0 || index >= tabs.size()) return;
        super.setCurrentTab(index);
    }
}
