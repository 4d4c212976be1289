/*
 * Fragment that shows the links preferences from user_preferences_enlaces_interes on the settings
 * background colour. Its onResume and onPause only call the superclass.
 */
package com.fensaren.kirolbet.preferences;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaren.kirolbet.R;

@SuppressLint("NewApi")
public class MyPreferenceFragmentEnlacesInteres extends PreferenceFragment {

    AlarmManager alarmManager = null;
    public boolean enabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_preferences_enlaces_interes);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Allows subclasses to return a non-null view hierarchy for their preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Colours the list the same way as the settings activity.
        v.setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));
        // setTheme on the host activity only affects views inflated after this call, not the list
        // view already built above.
        getActivity().setTheme(R.style.Theme_ajustes);

        return v;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
