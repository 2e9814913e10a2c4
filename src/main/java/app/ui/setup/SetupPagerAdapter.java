/*
 * Pager adapter for the setup wizard: one SetupFragment per WizardStep. It records each fragment
 * by position, both when creating one in getItem and when the fragment manager restores one in
 * instantiateItem. That lets the wizard reach a page's fragment by index.
 */
package app.ui.setup;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.support.text.helpers.StringHelper;

public class SetupPagerAdapter extends FragmentPagerAdapter {

  public WizardStep[] pages;

  public SetupFragment[] fragments;

  public SetupPagerAdapter(FragmentManager fragmentManager, WizardStep[] wizardSteps) {
    super(fragmentManager);
    this.pages = wizardSteps;
    // Slots start null and are filled as pages are created or restored.
    this.fragments = new SetupFragment[this.pages.length];
  }

  @Override
  public int getCount() {
    return this.pages.length;
  }

  @Override
  public CharSequence getPageTitle(int pPosition) {
    // Titles are 1-based: position 0 gives "OBJECT 1".
    return StringHelper.newBuilder("OBJECT ").append(pPosition + 1).toString();
  }

  @Override
  public Fragment getItem(int position) {
    SetupFragment setupFragment = new SetupFragment();
    WizardStep wizardStep = this.pages[position];
    Bundle args = new Bundle();
    // The page index goes into the fragment's arguments, so it is kept when the fragment is
    // recreated from its saved state.
    args.putInt("position", position);
    setupFragment.setArguments(args);
    this.fragments[position] = setupFragment;
    return setupFragment;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Restored fragments bypass getItem, so keep whichever fragment the manager returns.
    Object item = super.instantiateItem(container, position);
    this.fragments[position] = (SetupFragment) item;
    return item;
  }
}
