// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (one-key share panel). No share service is reachable here:
// it records what it was given and, on show(Context), logs it and shows it in a toast.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class OnekeyShare {
    private String title, titleUrl, text, url, site, siteUrl;
    private boolean ssoDisabled;

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void show(Context context) {
        Log.i("OnekeyShare", "share title=" + title + " titleUrl=" + titleUrl + " text=" + text + " url=" + url
                + " site=" + site + " siteUrl=" + siteUrl + " ssoDisabled=" + ssoDisabled);
        Toast.makeText(context, title + ": " + text, Toast.LENGTH_SHORT).show();
    }
}
