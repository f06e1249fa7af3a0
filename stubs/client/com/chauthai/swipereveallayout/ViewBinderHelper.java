/*
 * Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (the "SwipeRevealLayout" view
 * library, not served by a reachable registry). It keeps each row's open state by key across
 * recycling, and with setOpenOnlyOne(true) opening one row closes the others.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {
    private final Set<String> openKeys = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    /**
     * Binds the layout to key and shows the state stored for key (closed when none).
     */
    public void bind(final SwipeRevealLayout layout, final String key) {
        // A recycled layout leaves the key it was bound to before.
        Iterator<Map.Entry<String, SwipeRevealLayout>> it = layouts.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == layout) {
                it.remove();
            }
        }
        layouts.put(key, layout);
        layout.setDragStateChangeListener(null);
        if (openKeys.contains(key)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setDragStateChangeListener(new SwipeRevealLayout.DragStateChangeListener() {
            @Override
            public void onOpened() {
                if (openOnlyOne) {
                    for (String openKey : new HashSet<>(openKeys)) {
                        SwipeRevealLayout other = layouts.get(openKey);
                        if (other != null && other != layout) {
                            other.close(true);
                        }
                    }
                    openKeys.clear();
                }
                openKeys.add(key);
            }

            @Override
            public void onClosed() {
                openKeys.remove(key);
            }
        });
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }
}
