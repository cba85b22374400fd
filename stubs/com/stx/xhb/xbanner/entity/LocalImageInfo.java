// Stand-in for XBanner's LocalImageInfo (com.stx.xhb.xbanner.entity): one banner page showing a
// drawable resource of the app.
package com.stx.xhb.xbanner.entity;

public class LocalImageInfo {
    private final int bannerRes;

    public LocalImageInfo(int bannerRes) {
        this.bannerRes = bannerRes;
    }

    public Integer getXBannerUrl() {
        return bannerRes;
    }
}
