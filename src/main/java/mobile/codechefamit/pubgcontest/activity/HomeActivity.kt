/*
 * Hosts the main screen: a five-page ViewPager, five tab frames and a header title. Tab clicks and
 * page swipes both go through selectTab. It resets every tab colour, moves the pager, then
 * highlights one tab and sets the matching title, which keeps the highlight, title and page in
 * step. The wallet label opens WalletActivity, and changeWalletText lets other code rewrite that
 * label.
 */
package mobile.codechefamit.pubgcontest.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

import com.razorpay.Checkout

import kotlinx.android.synthetic.main.activity_home.*

import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.adapter.HomePagerAdapter

class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Preloads Razorpay checkout resources as soon as the home screen opens, before any
        // payment is started.
        Checkout.preload(applicationContext)
        window.setBackgroundDrawableResource(R.color.colorBlackLight)
        setViews()
    }
    private fun setViews() {
        val adapter = HomePagerAdapter(supportFragmentManager, 5)
        viewPager.adapter = adapter
        // A limit of 4 keeps every page built. Even from page 0, pages 1 to 4 are within reach, so
        // switching tabs never recreates a page.
        viewPager.offscreenPageLimit = 4
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)

            }
        })

        fl_tab1.setOnClickListener { selectTab(0) }
        fl_tab2.setOnClickListener { selectTab(1) }
        fl_tab3.setOnClickListener { selectTab(2) }
        fl_tab4.setOnClickListener { selectTab(3) }
        fl_tab5.setOnClickListener { selectTab(4) }

        // Opens on position 2, the join-match page, with its tab highlighted.
        selectTab(2)
        tv_wallet.setOnClickListener { startActivity(Intent(this@HomeActivity, WalletActivity::class.java)) }
    }

    /**
     * Positions 0 to 4 map to fl_tab1 to fl_tab5. Any other value leaves no tab highlighted and
     * the title unchanged.
     */
    private fun selectTab(pos: Int) {
        fl_tab1.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorBlackLight))
        fl_tab2.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorBlackLight))
        fl_tab3.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorBlackLight))
        fl_tab4.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorBlackLight))
        fl_tab5.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorBlackLight))

        // A tab click that changes the page makes onPageSelected call back here with the same
        // position. That second call sets the same item again, so it stops there.
        viewPager.currentItem = pos

        when (pos) {
            0 -> {
                tv_title.text = getString(R.string.earn)
                fl_tab1.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorAccent))
            }
            1 -> {
                tv_title.text = getString(R.string.ongoing)
                fl_tab2.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorAccent))
            }
            2 -> {
                tv_title.text = getString(R.string.join_match)
                fl_tab3.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorAccent))
            }
            3 -> {
                tv_title.text = getString(R.string.results)
                fl_tab4.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorAccent))
            }
            4 -> {
                tv_title.text = getString(R.string.account)
                fl_tab5.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorAccent))
            }
        }
    }

    fun changeWalletText(text: String) {
        tv_wallet.text = text
    }
}
