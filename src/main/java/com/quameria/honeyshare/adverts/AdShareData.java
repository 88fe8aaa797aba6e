/*
 * Holds an advert's sharing limit, remaining shares, sharing permission and allowed platforms as
 * public fields, starting empty with no platform array.
 */
package com.quameria.honeyshare.adverts;

public class AdShareData {
    public String totalSharingLimit;
    public String availableShare;
    public String canShare;
    public String[] shareablePlatform;

    public AdShareData(){
        super();

        this.totalSharingLimit = "";
        this.availableShare = "";
        this.canShare = "";
        this.shareablePlatform = null;
    }
}
