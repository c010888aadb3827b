/*
 * Keeps the host activity from attach time, then, once the activity is created, initialises the
 * app with it and calls the subclass's setupViews.
 */
package app.description.view;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvezo.android.wordweb.activity.BaseSearchActivity;
import com.fenvezo.android.wordweb.activity.WordWebBaseActivity;

public abstract class BaseFragment extends Fragment {

  WordWebBaseActivity activity;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    BaseSearchActivity.initAppWithContext(activity);
    setupViews();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException unless the host activity is a WordWebBaseActivity.
    activity = (WordWebBaseActivity) getActivity();
  }

  protected abstract void setupViews();
}
