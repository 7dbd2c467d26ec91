package org.zalnono.avsv4.model;

import android.graphics.drawable.Drawable;

/**
 * An app of the home screen: one that getapps serves (its fields are the JSON's), or one installed
 * on the device (type "installed"), which also has an icon.
 */
public class AppModel {

    private String name;
    private String type;
    private String packageName;
    private String url;
    private int versionnumber;
    // set by MainActivity for installed apps; not part of the JSON
    private transient Drawable icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionnumber() {
        return versionnumber;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
