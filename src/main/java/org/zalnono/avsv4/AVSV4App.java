/*
 * Holds process-wide session values in static fields that any class reads and writes through
 * static accessors. These values are the device identity, the e-mail, the background image, the
 * web link and the payment keys. onCreate resets each value to an empty string when the
 * application starts. Until a setter runs, readers therefore get an empty string rather than null,
 * and the main screen relies on this with its isEmpty check on the background image.
 */
package org.zalnono.avsv4;

import android.app.Application;

public class AVSV4App extends Application {

    private static String EmailAddrss;
    private static String DeviceID;
    private static String MacAddress;
    private static String BackgroundImage;
    private static String WebLink;
    private static String Stripe_Publish_Key;
    private static String Client_ID;

    /**
     * Application.onCreate runs before any activity of the process is created, so these resets
     * happen before activities first read the values.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        EmailAddrss = "";
        DeviceID = "";
        MacAddress = "";
        BackgroundImage = "";
        WebLink = "";
        Stripe_Publish_Key = "";
        Client_ID = "";
    }

    public static void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public static String getDeviceID() {
        return DeviceID;
    }

    public static void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    public static String getMacAddress() {
        return MacAddress;
    }

    public static void setEmailAddrss(String emailAddrss) {
        EmailAddrss = emailAddrss;
    }

    public static String getEmailAddrss() {
        return EmailAddrss;
    }

    public static void setBackgroundImage(String backgroundImage) {
        BackgroundImage = backgroundImage;
    }

    public static String getBackgroundImage() {
        return BackgroundImage;
    }

    public static void setWebLink(String webLink) {
        WebLink = webLink;
    }

    public static String getWebLink() {
        return WebLink;
    }

    public static void setStripe_Publish_Key(String stripe_Publish_Key) {
        Stripe_Publish_Key = stripe_Publish_Key;
    }

    public static String getStripe_Publish_Key() {
        return Stripe_Publish_Key;
    }

    public static void setClient_ID(String client_ID) {
        Client_ID = client_ID;
    }

    public static String getClient_ID() {
        return Client_ID;
    }
}
