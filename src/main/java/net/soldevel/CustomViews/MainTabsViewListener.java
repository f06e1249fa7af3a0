/*
 * Callback through which the tab bar reports the chosen FragmentType.
 */
package net.soldevel.CustomViews;

import net.soldevel.Type.FragmentType;

public interface MainTabsViewListener {
    void onClickTab(FragmentType type);

}
