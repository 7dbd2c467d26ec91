package org.zalnono.avsv4.model;

import java.util.ArrayList;

/**
 * One category of the home screen, as getapps sends it: {"category": ..., "apps": [...]}.
 */
public class DataModel {

    private String category;
    private ArrayList<AppModel> apps;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public ArrayList<AppModel> getApps() {
        return apps;
    }

    public void setApps(ArrayList<AppModel> apps) {
        this.apps = apps;
    }
}
