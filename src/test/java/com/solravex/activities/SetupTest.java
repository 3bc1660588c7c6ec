package com.solravex.activities;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.solravex.AppTestCase;
import com.solravex.adminconsole.AdminPagerAdapter;
import com.solravex.adminconsole.R;
import com.solravex.fragments.UsersListFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SetupTest extends AppTestCase {

    private static UsersListFragment tab(SystemSetupActivity setup, int position) {
        return (UsersListFragment) ((AdminPagerAdapter) ReflectionHelpers.getField(setup, "pagerAdapter")).getItem(position);
    }

    private static GridView grid(SystemSetupActivity setup, int position) {
        return (GridView) tab(setup, position).getView().findViewById(R.id.gridviewUsersList);
    }

    @Test
    public void probe() {
        MainActivity main = home();
        main.findViewById(R.id.btnImportConfigurationData).performClick();
        SystemSetupActivity setup = next(main, SystemSetupActivity.class);
        await("vehicles", () -> tab(setup, 0).getView() != null && grid(setup, 0).getAdapter().getCount() == 3);
        System.out.println("children " + grid(setup, 0).getChildCount() + " users " + grid(setup, 1).getAdapter().getCount());
        Menu m = shadowOf(setup).getOptionsMenu();
        System.out.println("menu " + m);
        System.out.println("search " + setup.findViewById(R.id.action_search));
    }
}
