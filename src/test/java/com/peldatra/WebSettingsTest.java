package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

public class WebSettingsTest extends SiteTest {

    /** Taps the settings screen's row of the preference with that key. */
    private static void tap(SettingsActivity settings, String key) throws Exception {
        waitFor(() -> settings.getListView().getAdapter() != null);
        ListView rows = settings.getListView();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                rows.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsSwitchAndNightRuleHoldNotificationsBack() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        // as the alarm sends it: logged out, the site has a live stream and the AR app to announce
        Intent due = new Intent(main, ServiceNotification.class);
        assertEquals(2, poll(due, 7).size());

        tap(settings, "notification_sync");
        assertEquals(0, poll(due, 7).size());
        tap(settings, "notification_sync");
        assertEquals(2, poll(due, 7).size());
        // quiet at night: hours 0 to 6
        assertEquals(0, poll(due, 6).size());
        assertEquals(0, poll(due, 0).size());
        tap(settings, "notification_at_night");
        assertEquals(2, poll(due, 6).size());
    }
}
