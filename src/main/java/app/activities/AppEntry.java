/*
 * Builds an application-list entry from a resolved activity by copying its package name, activity
 * class name and display label.
 */
package app.activities;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class AppEntry implements AppItem {

  /**
   * android package name
   */
  public String packageName;

  /**
   * android activity name
   */
  public String className;

  /**
   * android application label ({@link ResolveInfo#loadLabel(PackageManager)})
   */
  public String label;

  /**
   * ctor
   */
  public AppEntry(final PackageManager pckMgr, final ResolveInfo info, final String description) {
    this.packageName = info.activityInfo.packageName;
    this.className = info.activityInfo.name;
    // loadLabel returns a CharSequence, so it is converted to a plain String here.
    this.label = info.loadLabel(pckMgr).toString();
    @SuppressWarnings("unused")
    Drawable icon = info.loadIcon(pckMgr);
  }

  public String getKey() {
    return this.packageName + "@" + this.className;
  }

  @Override
  public String toString() {
    return String.format("Package: %s, Class: %s, Name: %s", this.packageName, this.className, this.label);
  }
}
