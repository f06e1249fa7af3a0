/*
 * Exposes a single string key identifying the implementing object.
 */
package net.soldevel.presenter.interfaces;

public interface PrimaryKey {
    String getKey();
}
