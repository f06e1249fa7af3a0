/*
 * Click callback that hands the clicked item's position to its listener.
 */
package net.soldevel.Listener;

public interface BaseAdapterListener {
    void onClick(int position);
}
