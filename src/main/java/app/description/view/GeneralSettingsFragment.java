package app.description.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.dictionary.SettingsStore;
import app.dictionary.SearchFilters;
import model.DefinitionSettings;
import com.fenvezo.android.wordweb.R;

public class GeneralSettingsFragment extends BaseFragment {
  private SettingsStore      settingsStore;

  private CheckBox           dbOption1;
  private CheckBox           dbOption2;
  private CheckBox           dbOption3;
  private CheckBox           dbOption4;
  private CheckBox           dbOption5;
  private CheckBox           dbOption6;
  private CheckBox           dbOption7;
  private CheckBox           dbOption8;
  private CheckBox           dbOption9;
  private CheckBox           dbOption10;
  private CheckBox           dbOption11;
  private CheckBox           dbOption12;
  private CheckBox           dbOption13;
  private CheckBox           dbOption14;
  private boolean            fallbackFlag = false;

  private CheckBox           optionCheck15;
  private CheckBox           optionCheck16;
  private CheckBox           optionCheck17;
  private CheckBox           optionCheck18;
  private CheckBox           optionCheck19;
  private SeekBar            sizeSeekBar;
  private TextView           sizePreview;
  private LinearLayout       toggleContainer;
  private CheckBox           activeCheck;
  private CompoundButton.OnCheckedChangeListener toggleListener;
  private View               rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (container == null) {
      return null;
    }
    rootView = inflater.inflate(DictionaryDatabase.showCopyright ? R.layout.settingsFull : R.layout.settingsBasic, container, false);
    return rootView;
  }

  @Override
  protected void setupViews() {
        settingsStore = SettingsStore.getInstance();
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		if(activity instanceof HomeActivityTablet)
		{
			toolbar.setTitle(R.string.settingsTitle);

    	toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          if (item.getItemId() == R.id.settingsDone) {
            saveSettings();
						((HomeActivityTablet)activity).onReferenceChanged();
					}
          return true;
        }
      });
						toolbar.inflateMenu(R.menu.settingsMenu);
			}
			else
			activity.setupToolbar(toolbar, getString(R.string.settingsTitle));
    if (DictionaryDatabase.showCopyright) {
			dbOption1 = rootView.findViewById(R.id.dbOption1);
			dbOption2 = rootView.findViewById(R.id.dbOption2);
			dbOption3 = rootView.findViewById(R.id.dbOption3);
			dbOption4 = rootView.findViewById(R.id.dbOption4);
			dbOption5 = rootView.findViewById(R.id.dbOption5);
			dbOption6 = rootView.findViewById(R.id.dbOption6);
			dbOption7 = rootView.findViewById(R.id.dbOption7);
			dbOption8 = rootView.findViewById(R.id.dbOption8);
			dbOption9 = rootView.findViewById(R.id.dbOption9);
			dbOption10 = rootView.findViewById(R.id.dbOption10);
			dbOption11 = rootView.findViewById(R.id.dbOption11);
			dbOption12 = rootView.findViewById(R.id.dbOption12);
			dbOption13 = rootView.findViewById(R.id.dbOption13);
      dbOption14 = rootView.findViewById(R.id.dbOption14);
		}
    optionCheck15 = rootView.findViewById(R.id.optionCheck15);
    optionCheck16 = rootView.findViewById(R.id.optionCheck16);
    optionCheck17 = rootView.findViewById(R.id.optionCheck17);
    optionCheck18 = rootView.findViewById(R.id.optionCheck18);
    optionCheck19 = rootView.findViewById(R.id.optionCheck19);

    sizeSeekBar = rootView.findViewById(R.id.sizeSeekBar);
    sizePreview = rootView.findViewById(R.id.sizePreview);
    sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          applySizeProgress(progress);
          sizePreview.refreshDrawableState();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        applySizeProgress(sizeSeekBar.getProgress());
        sizePreview.refreshDrawableState();
      }
    });
    activeCheck = rootView.findViewById(R.id.activeCheck);
    toggleContainer = rootView.findViewById(R.id.toggleContainer);

    toggleListener = new CompoundButton.OnCheckedChangeListener() {
      // guards against re-entry while the other toggles are changed below
      private boolean updating = false;

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (updating) return;
        updating = true;
        for (int i = 0; i < toggleContainer.getChildCount(); i++) {
          ToggleButton toggle = (ToggleButton) toggleContainer.getChildAt(i);
          if (!isChecked) {
            // fall back to the first toggle
            toggle.setChecked(i == 0);
          } else if (toggle.isChecked() && toggle != buttonView) {
            toggle.setChecked(false);
          } else {
            continue;
          }
          toggle.refreshDrawableState();
        }
        updating = false;
      }
    };
  }

  private void applySizeProgress(int progress) {
    sizeSeekBar.setProgress(progress);
    // maps the seek bar progress to the preview text size
    int size = (progress * 10 / 50) + 10;
    sizePreview.setText(String.valueOf(size));
    sizePreview.setTextSize(size);
  }

  private DefinitionSettings buildSettings() {
    DefinitionSettings settings = new DefinitionSettings();
    if(DictionaryDatabase.showCopyright) {
      settings.setExamples(dbOption1.isChecked());
      settings.setSynonyms(dbOption2.isChecked());
      settings.setAntonyms(dbOption3.isChecked());
      settings.setSimilarWords(dbOption4.isChecked());
      settings.setTypeOf(dbOption5.isChecked());
      settings.setTypes(dbOption6.isChecked());
      settings.setPartOf(dbOption7.isChecked());
      settings.setParts(dbOption8.isChecked());
      settings.setDerivedForms(dbOption9.isChecked());
      settings.setDerivedWords(dbOption10.isChecked());
      settings.setRegionAmerican(dbOption11.isChecked());
      settings.setRegionAustralasian(dbOption12.isChecked());
      settings.setRegionBritish(dbOption13.isChecked());
      settings.setRegionCanadian(dbOption14.isChecked());
    } else settings.setRegionAmerican(fallbackFlag);

    settings.setFontSize(sizeSeekBar.getProgress());
    settings.setUnderlineLinkedWords(optionCheck15.isChecked());
    settings.setDarkBackground(optionCheck16.isChecked());
    settings.setAutoRotation(optionCheck17.isChecked());
    settings.setVulgarBlock(optionCheck18.isChecked());
    settings.setVulgarHideInSuggestions(optionCheck19.isChecked());
    SearchFilters.useClipboard = activeCheck.isChecked();
    for (int i = 0; i < toggleContainer.getChildCount(); i++)
		{
      ToggleButton toggle = (ToggleButton) toggleContainer.getChildAt(i);
      if (toggle.isChecked())
		{
        SearchFilters.themeId = i;
        break;
      }
    }
    return settings;
  }

  private void applySettings(DefinitionSettings s) {
		fallbackFlag = s.isRegionAmerican();

    if(DictionaryDatabase.showCopyright) {
      dbOption1.setChecked(s.isExamples());
      dbOption2.setChecked(s.isSynonyms());
      dbOption3.setChecked(s.isAntonyms());
      dbOption4.setChecked(s.isSimilarWords());
      dbOption5.setChecked(s.isTypeOf());
      dbOption6.setChecked(s.isTypes());
      dbOption7.setChecked(s.isPartOf());
      dbOption8.setChecked(s.isParts());
      dbOption9.setChecked(s.isDerivedForms());
      dbOption10.setChecked(s.isDerivedWords());
      dbOption11.setChecked(s.isRegionAmerican());
      dbOption12.setChecked(s.isRegionAustralasian());
      dbOption13.setChecked(s.isRegionBritish());
      dbOption14.setChecked(s.isRegionCanadian());
    }

    applySizeProgress(s.getFontSize());

    optionCheck15.setChecked(s.isUnderlineLinkedWords());
    optionCheck16.setChecked(s.isDarkBackground());
    optionCheck17.setChecked(s.isAutoRotation());
    optionCheck18.setChecked(s.isVulgarBlock());
    optionCheck19.setChecked(s.isVulgarHideInSuggestions());

    activeCheck.setChecked(SearchFilters.useClipboard);
    for (int i = 0; i < toggleContainer.getChildCount(); i++)
		{
      ToggleButton toggle = (ToggleButton) toggleContainer.getChildAt(i);
      toggle.setOnCheckedChangeListener(null);
      toggle.setTextOn(toggle.getTextOff() + " (Active)");
      toggle.setChecked(i == SearchFilters.themeId);
      toggle.setOnCheckedChangeListener(toggleListener);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    applySettings(settingsStore.loadDefinitionSettings());
  }

  @Override
  public void onPause() {
    super.onPause();
    settingsStore.saveDefinitionSettings(buildSettings());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    settingsStore = null;
    if (DictionaryDatabase.showCopyright) {
			dbOption1 = null;
			dbOption2 = null;
			dbOption3 = null;
			dbOption4 = null;
			dbOption5 = null;
			dbOption6 = null;
			dbOption7 = null;
			dbOption8 = null;
			dbOption9 = null;
			dbOption10 = null;
			dbOption11 = null;
			dbOption12 = null;
			dbOption13 = null;
			dbOption14 = null;
    }
    optionCheck15 = null;
    optionCheck16 = null;
    optionCheck17 = null;
    optionCheck18 = null;
    optionCheck19 = null;
    sizeSeekBar = null;
    sizePreview = null;
    toggleContainer = null;
  }

  public void saveSettings() {
    settingsStore.saveDefinitionSettings(buildSettings());
  }
}
