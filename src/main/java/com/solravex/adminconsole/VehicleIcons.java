/*
 * Maps a vehicle type code to the drawable resource used as its icon: codes 2 through 9 each
 * select their own drawable, and every other value falls through to the car top-view default.
 */
package com.solravex.adminconsole;

public class VehicleIcons {
    public static int getIconResource(int type) {
        // Default result; for example type 1, 0 or 10 matches no case and returns this drawable.
        int iconId = R.drawable.car_top_view_48;
        switch(type) {
            case 2: {
                iconId = R.drawable.auto_yelow_black;
                break;
            }
            case 3: {
                iconId = R.drawable.bus_yellow_56;
                break;
            }
            case 4: {
                iconId = R.drawable.bus_blue_56;
                break;
            }
            case 5: {
                iconId = R.drawable.bus_grey_56;
                break;
            }
            case 6: {
                iconId = R.drawable.truck_grey_56;
                break;
            }
            case 7: {
                iconId = R.drawable.van_grey;
                break;
            }
            case 8: {
                iconId = R.drawable.bike_top_view_56;
                break;
            }
            case 9: {
                iconId = R.drawable.person_walking;
                break;
            }
        }
        return iconId;
    }
}
