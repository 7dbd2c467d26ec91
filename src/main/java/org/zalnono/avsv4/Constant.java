/*
 * Holds app-wide settings as static fields. APP_ACCESS_PRICE_LABEL is built once at class load, so
 * changing APP_ACCESS_PRICE later leaves the label unchanged.
 */
package org.zalnono.avsv4;

@SuppressWarnings("ALL")
public class Constant {

    public static String API_TOKEN = "YOUR_API_TOKEN";
    public static String APPNAME = "AVS v4";
    public static double APP_ACCESS_PRICE = 4.99;
    public static String FREQUENCY = "Subscription";
    public static String APP_ACCESS_PRICE_LABEL = "\u00a3" + APP_ACCESS_PRICE;
    public static String PAYTYPE = "Stripe";
}
