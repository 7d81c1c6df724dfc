/*
 * Holds one interstitial ad entry. fromJson fills it from a JSON object, together with the fields
 * inherited from AdInfo.
 */
package net.evlara.android.interstitial.model;

import net.evlara.android.base.common.util.JsonUtil;

import org.json.JSONObject;

public class SpotInfo extends AdInfo {
    /**
     * Read from the lowercase JSON name adtype.
     */
    public int adType;// 广告投放的类型
    public String content;// 广告内容
    public int disClick; // 是否不可点击
    public int closeOrDown;// 是否显示关闭按钮或者下载按钮
    public String icon;// 广告商品的图片
    public int delay;// 广告延时加载时间
    public String pic;// 插屏广告图片
    public int noTime;// 屏蔽时间
    public int io;// 插屏横竖屏

    /**
     * A null object leaves every field unchanged. Each read passes a fallback value to JsonUtil.
     * Some JSON names differ from the fields, such as e for extra, pn for packageName, disclk for
     * disClick and nt for noTime.
     */
    public void fromJson(JSONObject adObject) {
        if (adObject != null) {
            // An exception stops parsing but is swallowed, so fields set before it keep their new
            // values and the rest keep their old ones.
            try {
                this.id = JsonUtil.getString(adObject, "id", "");
                this.rsd = JsonUtil.getString(adObject, "rsd", "");
                this.extra = JsonUtil.getString(adObject, "e", "");
                this.md5 = JsonUtil.getString(adObject, "md5", "");
                this.app = JsonUtil.getString(adObject, "app", "");
                this.packageName = JsonUtil.getString(adObject, "pn", "");

                this.name = JsonUtil.getString(adObject, "name", "");
                this.icon = JsonUtil.getString(adObject, "icon", "");
                this.pic = JsonUtil.getString(adObject, "pic", "");
                this.adType = JsonUtil.getInt(adObject, "adtype", 0);
                // Falls back to 1000.
                this.delay = JsonUtil.getInt(adObject, "delay", 1000);
                this.tips = JsonUtil.getString(adObject, "tips", "");
                this.iTips = JsonUtil.getString(adObject, "itips", "");
                this.disClick = JsonUtil.getInt(adObject, "disclk", 0);
                this.url = JsonUtil.getString(adObject, "url", "");
                // Falls back to 2*60*60, which is 7200.
                this.noTime = JsonUtil.getInt(adObject, "nt", 2 * 60 * 60);
                this.url = JsonUtil.getString(adObject, "url", "");
                this.content = JsonUtil.getString(adObject, "content", "");
                // Falls back to 1, unlike the 0 used for the other int flags.
                this.closeOrDown = JsonUtil.getInt(adObject, "closeordown", 1);
                this.sim = JsonUtil.getInt(adObject, "sim", 0);
                this.io = JsonUtil.getInt(adObject, "io", 0);
            } catch (Exception e) {

            }
        }


    }
}
