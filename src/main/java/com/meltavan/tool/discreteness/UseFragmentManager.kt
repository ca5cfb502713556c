package com.meltavan.tool.discreteness

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object UseFragmentManager {
    /** Hides from (if any) and shows to, adding it to the container the first time. */
    fun showFragment(from: Fragment?, to: Fragment, manager: FragmentManager, container: Int) {
        val transaction = manager.beginTransaction()
        from?.let { transaction.hide(it) }
        // Adding a fragment that is already added throws, so it is added only once and shown after
        // that.
        if (to.isAdded) transaction.show(to) else transaction.add(container, to)
        // commit() runs later on the main thread and throws if the activity's state is already
        // saved.
        transaction.commit()
    }
}
