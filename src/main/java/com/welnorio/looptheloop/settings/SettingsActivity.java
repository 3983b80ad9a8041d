/*
 * Shows the preference screen and keeps each item's summary equal to its value, copying every
 * accepted change into PlayStatus so running code sees it at once. Each listener writes PlayStatus
 * before changing the summary. For the numeric items, text that fails to parse makes the listener
 * return false, which tells the framework to keep the old value. Summaries start from the stored
 * values, with fallbacks equal to the PlayStatus defaults.
 */
package com.welnorio.looptheloop.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayStatus;

public class SettingsActivity extends PreferenceActivity {

	SharedPreferences pref = null;
	EditTextPreference longSkipInterval = null;
	EditTextPreference shortSkipInterval = null;
	EditTextPreference repeatBackwardInterval = null;
	CheckBoxPreference memoDisplayEnabled = null;
	EditTextPreference memoDisplayInterval = null;

	// 画面を点灯したままにするか
	CheckBoxPreference keepScreenOn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// These reads match what the items save only if this is the screen's default preferences
		// file, which the framework names after the application id with _preferences appended.
		pref = getSharedPreferences(
				"com.welnorio.looptheloop_preferences",Context.MODE_PRIVATE);

		longSkipInterval = (EditTextPreference) findPreference("play.longSkipInterval");
		// Edit-text items store strings, hence getString; the fallback covers a first run before
		// anything is saved.
		longSkipInterval.setSummary(pref.getString("play.longSkipInterval", "5"));
		longSkipInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The entry must be an integer string; empty or non-numeric text is refused and
				// not stored.
				try {
					PlayStatus.setLongSkipInterval(Integer.parseInt(newValue.toString()));
				} catch (NumberFormatException e) {
					// parseInt threw before the setter ran, so PlayStatus, the stored value and
					// the summary all stay as they were; negative text such as -3 still parses and
					// is accepted.
					return false;
				}
				longSkipInterval.setSummary(newValue.toString());
				return true;
			}
		});

		shortSkipInterval = (EditTextPreference) findPreference("play.shortSkipInterval");
		shortSkipInterval.setSummary(pref.getString("play.shortSkipInterval", "3"));
		shortSkipInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					PlayStatus.setShortSkipInterval(Integer.parseInt(newValue.toString()));
				} catch (NumberFormatException e) {
					return false;
				}
				shortSkipInterval.setSummary(newValue.toString());
				return true;
			}
		});

		repeatBackwardInterval = (EditTextPreference) findPreference("repeat.backwardInterval");
		repeatBackwardInterval.setSummary(pref.getString("repeat.backwardInterval", "700"));
		repeatBackwardInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					PlayStatus.setRepeatBackwardInterval(Integer.parseInt(newValue.toString()));
				} catch (NumberFormatException e) {
					return false;
				}
				repeatBackwardInterval.setSummary(newValue.toString());
				return true;
			}
		});

		memoDisplayEnabled = (CheckBoxPreference) findPreference("memo.displayEnabled");
		// Appending an empty string turns the boolean into the summary text true or false.
		memoDisplayEnabled.setSummary(pref.getBoolean("memo.displayEnabled", true)+"");
		memoDisplayEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A checkbox passes a Boolean, so toString followed by parseBoolean returns the
				// same value and never fails.
				PlayStatus.setMemoDisplayEnabled(Boolean.parseBoolean(newValue.toString()));
				memoDisplayEnabled.setSummary(newValue.toString());
				return true;
			}
		});

		memoDisplayInterval = (EditTextPreference) findPreference("memo.displayInterval");
		memoDisplayInterval.setSummary(pref.getString("memo.displayInterval", "5"));
		memoDisplayInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					PlayStatus.setMemoDisplayInterval(Integer.parseInt(newValue.toString()));
				} catch (NumberFormatException e) {
					return false;
				}
				memoDisplayInterval.setSummary(newValue.toString());
				return true;
			}
		});

		// 画面表示時間の延長
		keepScreenOn = (CheckBoxPreference) findPreference("play.keepScreenOn");
		// The fallback false equals the PlayStatus default for this flag.
		keepScreenOn.setSummary(pref.getBoolean("play.keepScreenOn", false)+"");
		keepScreenOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PlayStatus.setKeepScreenOn(Boolean.parseBoolean(newValue.toString()));
				keepScreenOn.setSummary(newValue.toString());
				return true;
			}
		});

	}
}
