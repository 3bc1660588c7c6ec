package com.solravex.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VehicleHealthTest extends AppTestCase {

    @Test
    public void probe() {
        MainActivity main = home();
        main.findViewById(R.id.btnVehicleRegister).performClick();
        VehicleHealthActivity health = next(main, VehicleHealthActivity.class);
        GridView grid = health.findViewById(R.id.gridBusList);
        await("rows", () -> grid.getChildCount() == 3);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.txtRouteName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtBattery)).getText() + " | " + ((TextView) row.findViewById(R.id.txtRAM)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.txtLastLocationUpdateTime)).getText());
        }
        grid.getChildAt(0).findViewById(R.id.btnPopupMenu).performClick();
        PopupWindow pw = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("POPUP " + pw + " " + (pw == null ? null : pw.getContentView()));
        System.out.println("TIME " + System.currentTimeMillis() + " " + java.util.Calendar.getInstance().getTimeInMillis());
    }
}
