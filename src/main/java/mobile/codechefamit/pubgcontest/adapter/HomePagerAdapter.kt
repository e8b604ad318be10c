/*
 * Supplies the five home-screen tabs to a ViewPager by position: earn, then ongoing, listed and
 * finished matches, then the account page.
 */
package mobile.codechefamit.pubgcontest.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import mobile.codechefamit.pubgcontest.fragment.EarnFragment
import mobile.codechefamit.pubgcontest.fragment.MatchFragment
import mobile.codechefamit.pubgcontest.fragment.MyAccountFragment
import mobile.codechefamit.pubgcontest.utils.Matches

class HomePagerAdapter : FragmentPagerAdapter {
    private val pages: Int

    constructor(fm: FragmentManager, pages: Int) : super(fm) {
        this.pages = pages
    }

    override fun getItem(position: Int): Fragment? {
        when (position) {
            0 -> return EarnFragment.newInstance()
            1 -> return MatchFragment.newInstance(Matches.ONGOING)
            2 -> return MatchFragment.newInstance(Matches.LISTED)
            3 -> return MatchFragment.newInstance(Matches.FINISHED)
            4 -> return MyAccountFragment.newInstance()
            else -> return null
        }
    }

    /**
     * The count passed to the constructor decides how many positions the pager asks for; any
     * position past 4 gets null from getItem.
     */
    override fun getCount(): Int {
        return pages
    }
}
