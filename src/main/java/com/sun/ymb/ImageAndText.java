/*
 * Holds the icon URL, title, description and new-flag read once from a JSON object, and exposes
 * them through read-only getters.
 */
package com.sun.ymb;

import org.json.JSONObject;

public class ImageAndText {

    private String iconurl = "";
    private String title = "";
    private String descript = "";
    private int isnew = 0;

    public ImageAndText(JSONObject obj) {
        super();
        try{
            // optString and optInt return defaults when a key is absent or unparsable, so missing
            // fields do not throw.
            iconurl = obj.optString("iconurl");
            title = obj.optString("title");
            descript = obj.optString("descript");
            isnew = obj.optInt("isnew");
        }catch(Exception e){
        }
    }

    public String getImageUrl() {
        return iconurl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescript() {
        return descript;
    }

    /**
     * Returns the raw isnew integer, which is 0 when absent.
     */
    public int getNew() {
        return isnew;
    }
}
