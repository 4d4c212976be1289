/*
 * Supplies three tabs to a pager with an icon tab strip: events, competitions and teams. Positions
 * 0 to 2 index the icon and title arrays in the same order. getItem builds each fragment on its
 * first request and returns that same instance afterwards.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.fensaren.kirolbet.R;

public class NotificationsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    /**
     * items and titles are parallel arrays, and getCount uses only items.length. A new tab needs
     * an entry in both arrays plus a case in getItem.
     */
    private int[] items = {R.drawable.eventos, R.drawable.competiciones, R.drawable.equipos};
    private int[] titles = {R.string.title_tab_eventos, R.string.title_tab_competiciones, R.string.title_tab_equipos};

    private Context context;

    private EventsFragment eventsFragment;
    private CompeticionesFragment competitionsFragment;
    private TeamsFragment teamsFragment;


    public NotificationsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {

        switch (i) {
            case 0:
                if (eventsFragment == null)
                    eventsFragment = new EventsFragment();
                return eventsFragment;
            case 1:
                if (competitionsFragment == null)
                    competitionsFragment = new CompeticionesFragment();
                return competitionsFragment;
            case 2:
                if (teamsFragment == null)
                    teamsFragment = new TeamsFragment();
                return teamsFragment;
            // Positions beyond 2 return null; getCount keeps the pager from asking for them.
            default: return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles[position]);
    }

    @Override
    public int getPageIconResId(int i) {
        return items[i];
    }

    @Override
    public int getCount() {
        return items.length;
    }
}
