package helpers;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Unit conversions for the values the location fixes give (m/s and metres), and the purchase
 * dialog. Speeds come back rounded to one decimal, as a speedometer shows them.
 */
public class MyDGUtility {

    public static double mPerSecondToKmPerHour(double metersPerSecond) {
        return Math.round(metersPerSecond * 36.0) / 10.0;
    }

    public static double mPerSecondToMilesPerHour(double metersPerSecond) {
        return Math.round(metersPerSecond * 3600.0 / 160.9344) / 10.0;
    }

    public static double mToKm(double meters) {
        return meters / 1000.0;
    }

    public static double mToMile(double meters) {
        return meters / 1609.344;
    }

    public static void showPurchaseDGDialog(AppCompatActivity activity) {
        PurchaseDGDialog.newInstance().show(activity.getSupportFragmentManager(), "purchaseDGDialog");
    }
}
