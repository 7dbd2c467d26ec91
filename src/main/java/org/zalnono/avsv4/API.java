/*
 * Builds the backend endpoint URLs once, when the class loads. Each public field is the host, then
 * the api/v1/ prefix, then one endpoint name.
 */
package org.zalnono.avsv4;

public class API {

    // the system property "avsv4.host" points the app at another server, such as the stand-in
    private static final String HOST_URL = System.getProperty("avsv4.host", "https://launcher-backend.example/");

    private static final String SUB_HOST = HOST_URL + "api/v1/";

    public static String GET_APP_LIST = SUB_HOST + "getapps";
    public static String VERIFY_PIN = SUB_HOST + "verifyPin";
    public static String REMOVE_DEVICE = SUB_HOST + "removeDevice";
    public static String APP_ACCESS_SUBSCRIPTION = SUB_HOST + "payment";
    public static String APP_ACCESS_ONE_TIME = SUB_HOST + "onetimepayment";
    public static String CHECK_DEVICE_ID = SUB_HOST + "deviceid";
    public static String REGISTER_EMAIL = SUB_HOST + "deviceEmail";
}
