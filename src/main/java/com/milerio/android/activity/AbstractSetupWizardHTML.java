/*
 * Base activity for a wizard whose steps are pages in a ViewPager, with a row of bulb images as
 * page indicator. onCreate builds every page up front through createPage, passes them to a
 * SetupPagerAdapter, adds one bulb per page and restores the saved position. onPageSelected then
 * lights the bulb of the current page and enables setup only on that page's fragment. The activity
 * listens to its own pager, so every page change repeats that update.
 */
package com.milerio.android.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.res.ResourcesCompat;

import app.ui.setup.SetupFragment;
import app.ui.setup.SetupPagerAdapter;
import app.ui.setup.WizardStep;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

public abstract class AbstractSetupWizardHTML extends FragmentActivity implements SetupFragment.SetupFragmentListener, ViewPager.OnPageChangeListener  {
    
    public ViewPager pager;
    /**
     * Subclasses may replace these drawables; onPageSelected uses them, while new bulbs are first
     * created with bulb_unlit directly.
     */
    public int unlitBulbRes = R.drawable.bulb_unlit;
    public int litBulbRes = R.drawable.bulb_lit;
    public ImageView[] bulbViews;
    public SetupPagerAdapter adapter;
    
    public abstract int getIconResId();
    public abstract int getPageCount();
    public abstract WizardStep createPage(int page);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commons_setup_wizard_html);
        
        ImageView icon = (ImageView)super.findViewById(R.id.commons_setup_wizard_application_icon);
        setIconBackground(icon);
        TApplication app = (TApplication) super.getApplication();
        ((TextView)super.findViewById(R.id.commons_setup_wizard_application_name)).setText(app.getAppDisplayName());
        
        int pageCount = getPageCount();
        
        int currentPage = 0;
        WizardStep[] pages = new WizardStep[pageCount];
        // Pages are created once, for indexes 0 to getPageCount()-1; the same count sizes the bulb
        // array, so both stay in step.
        for (int i=0; i<pages.length; i++) {
            pages[i] = createPage(i);
        }
        
        adapter = new SetupPagerAdapter(getSupportFragmentManager(), pages);
        
        pager = (ViewPager) super.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        
        LinearLayout layoutPageIndicator = (LinearLayout) super.findViewById(R.id.linear_layout_page_indicator);
        bulbViews = new ImageView[pageCount];
        for (int i=0; i<bulbViews.length; i++) {
            ImageView bulb = new ImageView(this);
            bulb.setImageResource(R.drawable.bulb_unlit);
            layoutPageIndicator.addView(bulb);
            bulbViews[i] = bulb;
        }
        
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("viewPagerPosition", 0);
            pager.setCurrentItem(currentPage);
        }
        
        // Called explicitly so the indicator and the enabled step are also set on first show, when
        // no change event may be dispatched.
        onPageSelected(currentPage);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        int currentPage = pager.getCurrentItem();
        outState.putInt("viewPagerPosition", currentPage);
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

   /**
    * Set the application icon as background of the given view.
    */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setIconBackground(ImageView icon) {
        // View.setBackground exists from API 16, hence the target API annotation.
        icon.setBackground(ResourcesCompat.getDrawable(getResources(), getIconResId(), null));
    }
    
    @Override
    public void onPageSelected(int currentPage) {
        // With 3 pages and page 1 selected, the bulbs read unlit, lit, unlit.
        for (int i=0; i<bulbViews.length; i++) {
            if (i == currentPage) {
                bulbViews[i].setImageResource(litBulbRes);
            } else {
                bulbViews[i].setImageResource(unlitBulbRes);
            }
        }
        
        // enable setup only on the current step
        for (int i=0; i<adapter.fragments.length; i++) {
            // Entries the adapter has not filled yet are skipped; only the fragment at currentPage
            // gets setup enabled.
            if (adapter.fragments[i] == null) continue;
            adapter.fragments[i].setSetupEnabled( (i == currentPage));
        }
    }
}
