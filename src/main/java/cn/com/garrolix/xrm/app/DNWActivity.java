/*
 * Runs a two-tab screen, with DNWFragment at index 0 and SettingFragment at index 1, inside an
 * UnScrollableViewPager. Each tab has a button and a marker image, and the two markers are each
 * sized to half the screen width. A tab click moves the pager to that page, switches the selected
 * button, and shows only that tab's marker. mCurrentTabIndex is the single record of which tab is
 * active, so the old button can be deselected before the new one is selected.
 */
package cn.com.garrolix.xrm.app;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.garrolix.corelib.widget.UnScrollableViewPager;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.view.DNWFragment;
import cn.com.garrolix.xrm.setting.SettingFragment;

public class DNWActivity extends FragmentActivity implements OnClickListener {
	private static final int DEFAULT_TAB_SELECTED_INDEX = 0;
	/**
	 * Index order must match mTabs and the pager positions: 0 is the application tab and 1 is the
	 * setting tab.
	 */
	private Fragment mFragmentArray[] = new Fragment[2];
	private Button[] mTabs = new Button[2];
	private int mCurrentTabIndex;
	private UnScrollableViewPager viewPager;
	private ImageView applicationTabMark;
	private ImageView settingTabMark;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dnw);
		applicationTabMark = (ImageView) findViewById(R.id.shape);
		settingTabMark = (ImageView) findViewById(R.id.shape1);
		viewPager = (UnScrollableViewPager) findViewById(R.id.fragment_container);
		LayoutParams lp1 = applicationTabMark.getLayoutParams();
		// Each marker takes half the display width; on a 1080-pixel-wide screen both become 540
		// pixels.
		lp1.width = getScreenWidth() / 2;
		applicationTabMark.setLayoutParams(lp1);
		LayoutParams lp2 = settingTabMark.getLayoutParams();
		lp2.width = getScreenWidth() / 2;
		settingTabMark.setLayoutParams(lp2);
		
		mTabs[0] = (Button) findViewById(R.id.btn_application);
		mTabs[1] = (Button) findViewById(R.id.btn_setting);
		for(Button tab: mTabs) {
			tab.setOnClickListener(this);
		}
		mTabs[DEFAULT_TAB_SELECTED_INDEX].setSelected(true);
		// The setting marker starts GONE; the first tab click switches it between INVISIBLE and
		// VISIBLE from then on.
		settingTabMark.setVisibility(View.GONE);
		FragmentManager fm = getSupportFragmentManager();
		mFragmentArray[0] = new DNWFragment();
		mFragmentArray[1] = new SettingFragment();
        viewPager.setAdapter(new FragmentPagerAdapter(fm) {
			
			@Override
			public int getCount() {
				return mFragmentArray.length;
			}
			
			@Override
			public Fragment getItem(int position) {
				// The adapter returns the instances created above rather than building new ones,
				// so both positions always map to the same two fragments.
				return mFragmentArray[position];
			}
		});
        // With only two pages, a limit of 1 keeps both fragments alive whichever page is showing.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);
        mCurrentTabIndex = 0;
	}
	
	public int getScreenWidth(){
	    Point size = new Point();  
	    getWindowManager().getDefaultDisplay().getSize(size);  
	    return size.x;  
	}

	@Override
	public void onClick(View v) {
		// The old tab is deselected first; if the same tab is clicked again, it is selected again
		// below.
		mTabs[mCurrentTabIndex].setSelected(false);
		// A view with neither tab ID leaves the index unchanged, so the current tab stays
		// selected.
		int tabIndex = mCurrentTabIndex;
		if(v.getId() == R.id.btn_application) {
			tabIndex = 0;
		} else if(v.getId() == R.id.btn_setting) {
			tabIndex = 1;
		}
		viewPager.setCurrentItem(tabIndex);
		mTabs[tabIndex].setSelected(true);
		if (tabIndex == 0) {
			applicationTabMark.setVisibility(View.VISIBLE);
			settingTabMark.setVisibility(View.INVISIBLE);
		} else if (tabIndex == 1) {
			applicationTabMark.setVisibility(View.INVISIBLE);
			settingTabMark.setVisibility(View.VISIBLE);
		}
		mCurrentTabIndex = tabIndex;
	}

}
