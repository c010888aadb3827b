/*
 * Joins text lines with newlines for subclasses and keeps a MenuFragment helper set through
 * setHelper.
 */
package app.description.view;

import android.text.TextUtils;

import java.util.List;

public abstract class TextListFragment extends BaseFragment {

  protected MenuFragment helper;

  public abstract String getListText();

  public String joinLines(List<String> textLines) {
    // A null list gives an empty string.
    if (textLines == null) return "";
    return TextUtils.join("\n", textLines);
  }

  public void setHelper(MenuFragment helper) {
    this.helper = helper;
  }
}
