/*
 * Empty abstract base for setup wizard pages; SetupPagerAdapter holds an array of them.
 */
package app.ui.setup;

public abstract class WizardStep {}
