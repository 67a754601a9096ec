/*
 * Holds process-wide state in one eagerly created instance: the IMEI, stored by setImei and read
 * back by getIMEI, and a development flag that stays false.
 */
package com.caldebex.tisgpstracker;

public class AppState {
    public static boolean enableLogs = false;

    private boolean developmentMode = false;
    private String imei;
    private static AppState ourInstance = new AppState();

    private AppState() {

    }


    public static AppState getInstance() {
        return ourInstance;
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public String getIMEI() {
        return imei;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

}
