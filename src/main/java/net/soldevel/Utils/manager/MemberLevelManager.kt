/*
 * Turns the member-level codes and names from system info into index-keyed filter dialog items and
 * selects a range of them by name. Both lists are used reversed, and the two must be the same
 * length, since index i pairs level i with name i. Every map lookup rebuilds the map from the
 * current system info.
 */
package net.soldevel.Utils.manager

import net.soldevel.Utils.GlobalVars
import net.soldevel.presenter.activities.FilterActivity.MemberLevelFilterDialogItem
import net.soldevel.presenter.entities.FilterMemberLevel

class MemberLevelManager{

    fun getMemberLevel(): List<String> {
        return GlobalVars.getSystemInfo().userLevelMappingLevels.asReversed()
    }
    fun getMemberLevelName(): List<String> {
        return GlobalVars.getSystemInfo().userLevelMappingNames.asReversed()
    }
    fun getMemberLevelMap(): MutableMap<Int, MemberLevelFilterDialogItem> {
        val mMemberLevelFilterDialogItemList : MutableMap<Int, MemberLevelFilterDialogItem> = mutableMapOf()
        for (i in 0..getMemberLevelCount()-1){
            mMemberLevelFilterDialogItemList[i] = MemberLevelFilterDialogItem(
                FilterMemberLevel(getMemberLevel()[i], getMemberLevelName()[i])
            )
        }
        return mMemberLevelFilterDialogItemList
    }
    /**
     * Linear search by display name; an unknown name maps to key 0, the first reversed entry.
     */
    fun getMemberLevelMapKey(valueToFind:String):Int{
        var mKey:Int? = null
        for(key in getMemberLevelMap().keys){
            if(getMemberLevelMap().getValue(key).mFilterMemberLevel.mName == valueToFind){
                mKey = key
                break
            }
        }
        return mKey ?: 0
    }
    fun getMemberLevelFilterCodeList(lowestValueToFind:String, highestValueToFind:String): MutableList<MemberLevelFilterDialogItem> {
        val mLowKey = getMemberLevelMapKey(lowestValueToFind)
        val mHighKey = getMemberLevelMapKey(highestValueToFind)
        val mMemberLevelMap = getMemberLevelMap()
        // Keeps keys in the inclusive range low..high. With names A,B,C,D, asking for "B" to "D"
        // gives keys 1 to 3; if low ends up above high, the list is empty.
        return mMemberLevelMap.filter { entry -> !(mLowKey > entry.key || mHighKey < entry.key )}.values.toMutableList()
    }
    fun getMemberLevelCount():Int{
        return getMemberLevel().count()
    }
}
