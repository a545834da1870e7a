/*
 * Pages through a fixed list of fragments with a FragmentStatePagerAdapter. The count and order
 * come straight from the list, and the titles come from the activity's string resources.
 */
package com.fenrevo.fenrevo.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.fenrevo.fenrevo.R

class RouteDetailsPagerAdapter(
    private val fragments: ArrayList<Fragment>,
    private val activity: RouteDetailsActivity,
    fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Position 0 gets the stops title, and every other position gets the shape title.
        return if (position == 0)
            activity.getString(R.string.fragment_route_stops)
        else
            activity.getString(R.string.fragment_route_shape)
    }
}
