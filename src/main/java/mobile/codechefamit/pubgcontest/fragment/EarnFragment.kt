/*
 * Supplies the Earn tab's page: newInstance makes a fragment with no arguments, and onCreateView
 * inflates its fixed layout.
 */
package mobile.codechefamit.pubgcontest.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import mobile.codechefamit.pubgcontest.R

/**
 * The Earn tab (page 0 of HomePagerAdapter): shows its own static page.
 */
class EarnFragment : Fragment() {

    companion object {
        fun newInstance(): EarnFragment = EarnFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching to the fragment manager, while container still supplies
        // the layout params.
        return inflater.inflate(R.layout.fragment_earn, container, false)
    }
}
