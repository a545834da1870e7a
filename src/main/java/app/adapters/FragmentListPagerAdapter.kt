/*
 * Feeds a fixed list of fragments to a ViewPager: the page count is the list size and each page is
 * the fragment at that index.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class FragmentListPagerAdapter(fm: androidx.fragment.app.FragmentManager, private val fragments: ArrayList<Fragment>) :
    FragmentStatePagerAdapter(fm) {
    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }
}
