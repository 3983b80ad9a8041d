/*
 * Opens the settings screen and, for six keys, checks that each summary shows the current value.
 * Calling each key's change listener directly must push the new value into the matching PlayStatus
 * getter and into the summary. The four numeric entries must refuse an empty or non-numeric value
 * and keep their summary.
 */
package com.welnorio.looptheloop.settings;

import static com.welnorio.looptheloop.TestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.Preference;

import com.welnorio.looptheloop.play.PlayStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void summariesShowStoredValuesAndChangesGoIntoPlayStatus() {
        // Only the long skip interval is seeded, so seeing 9 proves that the summary reads the
        // store; the other five expect what the screen shows with nothing stored.
        preferences().edit().putString("play.longSkipInterval", "9").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        String[] keys = {"play.longSkipInterval", "play.shortSkipInterval", "repeat.backwardInterval",
                "memo.displayEnabled", "memo.displayInterval", "play.keepScreenOn"};
        String[] stored = {"9", "3", "700", "true", "5", "false"};
        Object[] changes = {"8", "2", "400", false, "4", true};
        Supplier<?>[] inForce = {PlayStatus::getLongSkipInterval, PlayStatus::getShortSkipInterval,
                PlayStatus::getRepeatBackwardInterval, PlayStatus::isMemoDisplayEnabled,
                PlayStatus::getMemoDisplayInterval, PlayStatus::isKeepScreenOn};
        for (int i = 0; i < keys.length; i++) {
            Preference preference = activity.findPreference(keys[i]);
            assertEquals(keys[i], stored[i], preference.getSummary().toString());
            preference.getOnPreferenceChangeListener().onPreferenceChange(preference, changes[i]);
            // Values are compared as text through toString, so string, boolean and number settings
            // can share one assertion.
            assertEquals(keys[i], changes[i].toString(), inForce[i].get().toString());
            assertEquals(keys[i], changes[i].toString(), preference.getSummary().toString());
        }
    }

    @Test
    public void numberEntriesThatAreNotNumbersAreRefused() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : new String[]{"play.longSkipInterval", "play.shortSkipInterval",
                "repeat.backwardInterval", "memo.displayInterval"}) {
            Preference preference = activity.findPreference(key);
            String summary = preference.getSummary().toString();
            // A false return from the listener refuses the change. Both an empty string and x1
            // must be refused, and the summary must stay as it was.
            assertFalse(key, preference.getOnPreferenceChangeListener().onPreferenceChange(preference, ""));
            assertFalse(key, preference.getOnPreferenceChangeListener().onPreferenceChange(preference, "x1"));
            assertEquals(key, summary, preference.getSummary().toString());
        }
    }
}
