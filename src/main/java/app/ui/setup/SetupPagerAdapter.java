package app.ui.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import b.l.a.p;

import util.text.builder.StringHelper;

/**
 * Pager adapter that creates one SetupFragment per wizard step and keeps it by position.
 */
public class SetupPagerAdapter extends p {

  public WizardStep[] pages;

  public SetupFragment[] fragments;

  public SetupPagerAdapter(b.l.a.i_2 fragmentManager, WizardStep[] wizardSteps) {
    super(fragmentManager);
    this.pages = wizardSteps;
    // One slot per step; a slot stays null until its page is created.
    this.fragments = new SetupFragment[this.pages.length];
  }

  @Override
  public int a() {
    return this.pages.length;
  }

  @Override
  public CharSequence c(int pPosition) {
    // Titles count from one, so position 0 is shown as "OBJECT 1".
    return StringHelper.newBuilder("OBJECT ").append(pPosition + 1).toString();
  }

  @Override
  public Fragment d(int position) {
    SetupFragment setupFragment = new SetupFragment();
    WizardStep wizardStep = this.pages[position];
    Bundle args = new Bundle();
    // The fragment reads its position back from this argument after being recreated.
    args.putInt("position", position);
    setupFragment.e(args);
    // The last fragment made for a position replaces any earlier one.
    this.fragments[position] = setupFragment;
    return setupFragment;
  }
}
