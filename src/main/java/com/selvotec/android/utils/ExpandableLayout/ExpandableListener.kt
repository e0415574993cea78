package com.selvotec.android.utils.ExpandableLayout

/** Told as an [ExpandableLinearLayout] opens and closes. */
interface ExpandableListener {
    fun onExpandStart()
    fun onCollapseStart()
    fun onExpanded()
    fun onCollapsed()
    fun onExpandCancel()
    fun onCollapseCancel()
}

/** An [ExpandableListener] whose callbacks do nothing, for listeners that need only some. */
abstract class ExpandableListenerAdapter : ExpandableListener {
    override fun onExpandStart() {}
    override fun onCollapseStart() {}
    override fun onExpanded() {}
    override fun onCollapsed() {}
    override fun onExpandCancel() {}
    override fun onCollapseCancel() {}
}
