/*
 * Plain holder of one ad's fields as public mutable members, with no parsing or checks of its own.
 */
package net.evlara.android.interstitial.model;

public class AdInfo {
    public String id;
    public String rsd;
    public String extra;
    public String md5;
    public String app;
    public String packageName;
    public String name;
    public String tips;
    public String iTips;
    public String url;
    public int sim;
}
