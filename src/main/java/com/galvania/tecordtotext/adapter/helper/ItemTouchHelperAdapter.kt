/*
 * Receives drag moves as adapter positions from SimpleItemTouchHelperCallback.
 */
package com.galvania.tecordtotext.adapter.helper

/**
 * 拖动排序
 */
interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int)
}
