/*
 * Lazily created singleton that serves the fixed list of region filter entries. Every public
 * getter goes through loadData, which rebuilds regionList from scratch with the All entry at index
 * 0. Because of that, a removal never carries over between calls and each call returns a new list.
 * getNotAllRegion drops that first entry, while getAllRegionItemKey and getAllRegionItemTitle read
 * it.
 */
package net.soldevel.Utils;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.presenter.activities.FilterActivity.RegionFilterDialogItem;
import net.soldevel.presenter.entities.RegionItem;

public class RegionManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RegionManager instance;

    /**
     * Holds the list built by the most recent loadData call; each call replaces it instead of
     * editing the earlier list.
     */
    private List<RegionFilterDialogItem> regionList;

    private RegionManager() {
    }

    public static RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }
        return instance;
    }

    public List<RegionFilterDialogItem> getAllRegion() {
        return loadData();
    }

    /**
     * Returns the 34-entry list with the All entry removed, leaving 33 regions.
     */
    public List<RegionFilterDialogItem> getNotAllRegion() {
        loadData();
        // Index 0 is the All entry only because loadData adds it first, and the list was rebuilt
        // just above, so exactly one entry is removed.
        regionList.remove(0);
        return regionList;
    }

    /**
     * Builds the whole list only to read its first entry, so the result depends on All staying
     * first in loadData.
     */
    public String getAllRegionItemKey() {
        return getAllRegion().get(0).getSelectDialogItemKey();
    }

    public String getAllRegionItemTitle() {
        return getAllRegion().get(0).getSelectDialogItemTitle();
    }

    /**
     * The order of the adds sets both the display order and the index positions; All must stay
     * first for the remove(0) and get(0) callers.
     */
    private List<RegionFilterDialogItem> loadData() {
        regionList = new ArrayList<>();
        regionList.add(new RegionFilterDialogItem(RegionItem.All));
        regionList.add(new RegionFilterDialogItem(RegionItem.Beijing));
        regionList.add(new RegionFilterDialogItem(RegionItem.Shanghai));
        regionList.add(new RegionFilterDialogItem(RegionItem.Tianjin));
        regionList.add(new RegionFilterDialogItem(RegionItem.Chongqing));
        regionList.add(new RegionFilterDialogItem(RegionItem.Hebei));
        regionList.add(new RegionFilterDialogItem(RegionItem.Shanxi));
        regionList.add(new RegionFilterDialogItem(RegionItem.Heilongjiang));
        regionList.add(new RegionFilterDialogItem(RegionItem.Jilin));
        regionList.add(new RegionFilterDialogItem(RegionItem.Liaoning));
        regionList.add(new RegionFilterDialogItem(RegionItem.Jiangsu));
        regionList.add(new RegionFilterDialogItem(RegionItem.Zhejiang));
        regionList.add(new RegionFilterDialogItem(RegionItem.Anhui));
        regionList.add(new RegionFilterDialogItem(RegionItem.Fujian));
        regionList.add(new RegionFilterDialogItem(RegionItem.Jiangxi));
        regionList.add(new RegionFilterDialogItem(RegionItem.Shandong));
        regionList.add(new RegionFilterDialogItem(RegionItem.Henan));
        regionList.add(new RegionFilterDialogItem(RegionItem.Hubei));
        regionList.add(new RegionFilterDialogItem(RegionItem.Hunan));
        regionList.add(new RegionFilterDialogItem(RegionItem.Guangdong));
        regionList.add(new RegionFilterDialogItem(RegionItem.Hainan));
        regionList.add(new RegionFilterDialogItem(RegionItem.Sichuan));
        regionList.add(new RegionFilterDialogItem(RegionItem.Guizhou));
        regionList.add(new RegionFilterDialogItem(RegionItem.Yunnan));
        regionList.add(new RegionFilterDialogItem(RegionItem.Shaanxi));
        regionList.add(new RegionFilterDialogItem(RegionItem.Gansu));
        regionList.add(new RegionFilterDialogItem(RegionItem.Qinghai));
        regionList.add(new RegionFilterDialogItem(RegionItem.InnerMongolia));
        regionList.add(new RegionFilterDialogItem(RegionItem.Guangxi));
        regionList.add(new RegionFilterDialogItem(RegionItem.Tibet));
        regionList.add(new RegionFilterDialogItem(RegionItem.Ningxia));
        regionList.add(new RegionFilterDialogItem(RegionItem.Xinjiang));
        regionList.add(new RegionFilterDialogItem(RegionItem.HongKong));
        regionList.add(new RegionFilterDialogItem(RegionItem.Macau));

        return regionList;
    }
}
