/*
 * Resolves a selection slot or index to an entry's name, web address, description, icon and type,
 * and acts on a selection. Indices below TELECOM_NUM come from nine built-in entries held in
 * parallel arrays. Higher indices are looked up in a local database through DBHelper, reading
 * columns by position: 1 name, 2 web address, 3 type, 4 package, 5 description, 6 icon blob, 7 hot
 * flag, 8 app id. The "MyFavor" methods first map a slot number to an index, using a stored name
 * and getAppIndex, and then read the field. processSelect uses the same data to launch a package,
 * show a download dialog or open a page, and reports the choice on a background UploadThread.
 */
package com.sun.ymb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;

import com.bralalio.service.Downloader;

import java.net.URLEncoder;

public class AllApp {
    /**
     * Base address of the selection report; UploadThread.run appends the query parameters to it.
     */
    private static String mUrl = "http://203.0.113.70:8080/ymbserver/recordApp-new.jsp";
    /**
     * Static because the dialog button listeners created in processSelect read weburl and app_name
     * when clicked, not when the dialog is built.
     */
    protected static String weburl = "";
    protected static String app_name = "";
    /**
     * Number of built-in entries, and also the first index given to database rows. name, descript,
     * type, app, web and icon_normal are parallel arrays and must each hold this many items in the
     * same order.
     */
    protected static final int TELECOM_NUM = 9;
    protected static final String[] name = { "智慧安徽", "爱音乐", "天翼视讯",
            "天翼空间", "天翼阅读", "掌上营业厅", "预约挂号", "翼支付", "3G学堂" };
    protected static final String[] descript = {
            "智慧安徽:提供各种政务, 便民, 缴费服务!", "爱音乐:哼歌搜歌, 免费下载, 铃声一键设置!",
            "天翼视讯:直播, 回放, 点播, 手机就是小电视!", "天翼空间:手机应用超市, 海量软件 免费下载!",
            "天翼阅读:听书, 看书 随身携带的图书馆!",
            "掌厅:流量话费自助查询, 缴费, 业务办理一键搞定!", "预约挂号:合肥八大医院免费预约挂号, 按时就诊不排队!",
            "翼支付:刷公交, 汽车加油有优惠, 水电气缴费足不出户!", "3G学堂:乐活指南周刊, 带您玩转3G!" };
    /**
     * 1 marks an installable app and 0 a web-only entry, matching the "0 web, 1 app" test in
     * processSelect.
     */
    protected static final int[] type = { 1, 1, 1, 1, 1, 1, 0, 1, 1 };
    /**
     * The empty package name sits at the same position as the single 0 in type, so that entry
     * never goes down the launch path.
     */
    protected static final String[] app = { "com.wondertek.wirelesscity",
            "com.gwsoft.imusic.controller", "com.telecom.video",
            "com.eshore.ezone", "com.anysoft.tyyd", "com.ct.client", "",
            "com.chinatelecom.bestpayclient", "com.am" };

    /**
     * processSelect takes the text after the last '=' as the id for the download dialog, so a
     * value ending in "?id=72" yields "72"; a value without '=' is opened straight in the browser.
     */
    protected static final String[] web = {
            "http://cpa.example/ah/indexcpa.asp?id=72",
            "http://cpa.example/ah/indexcpa.asp?id=1",
            "http://cpa.example/ah/indexcpa.asp?id=2",
            "http://cpa.example/ah/indexcpa.asp?id=39",
            "http://cpa.example/ah/indexcpa.asp?id=31",
            "http://cpa.example/ah/indexcpa.asp?id=37",
            "http://www.51yuyi.com",
            "http://cpa.example/ah/indexcpa.asp?id=68",
            "http://cpa.example/ah/indexcpa.asp?id=79" };

    /**
     * Resource ids follow the order of the other arrays, not the numbering in the resource names;
     * for example, index 0 uses icon_1_8.
     */
    protected static final int[] icon_normal = {
            R.drawable.icon_1_8,
            R.drawable.icon_1_1,
            R.drawable.icon_1_2,
            R.drawable.icon_1_3,
            R.drawable.icon_1_4,
            R.drawable.icon_1_5,
            R.drawable.icon_1_6,
            R.drawable.icon_1_7,
            R.drawable.icon_1_9 };

    /**
     * Returns the index of aName, or -1 if it is not found; aName must not be null. Built-in names
     * are checked first, then database rows numbered from TELECOM_NUM in the order helper.query()
     * returns them. A later match overwrites an earlier one, so the last match wins. For example,
     * a match on the third row gives 9 + 2 = 11. A query failure is swallowed, leaving any
     * built-in result.
     */
    protected static int getAppIndex(String aName) {
        Utils.LogInfo("getAppIndex:" + aName);
        int ret = -1;
        for (int i = 0; i < name.length; ++i) {
            if (aName.equals(name[i])) {
                ret = i;
            }
        }

        DBHelper helper = new DBHelper(MyApp.getInstance());
        Cursor cursor = null;

        try {
            cursor = helper.query();
            // database entries are numbered after the built-in apps
            int i = name.length;
            while (cursor.moveToNext()) {
                String an = cursor.getString(1);
                if (aName.equals(an)) {
                    ret = i;
                }
                i++;
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return ret;
    }

    /**
     * Decodes the column-6 blob of the row at position. It returns null if there is no row or the
     * data is not an image. It also returns null, after logging, on any exception, including a
     * null blob reaching b.length.
     */
    protected static Bitmap getAppIcon(int position) {
        Bitmap ret = null;
        DBHelper helper = new DBHelper(MyApp.getInstance());
        Cursor cursor = null;

        try {
            cursor = helper.query(position);
            if (cursor.moveToNext()) {
                byte[] b = cursor.getBlob(6);
                ret = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        } catch (Exception ex) {
            Utils.LogInfo(ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                helper.close();
            }
        }

        return ret;
    }

    /**
     * Slot 0 defaults to the first built-in name. Any other slot defaults to the name in the
     * database row at index TELECOM_NUM, or "" if there is no row or the query fails; if several
     * rows come back, the last one's name is kept.
     */
    protected static String getDefaultAppNameByMyApp(int i) {
        String appname = "";
        if (i == 0) {
            appname = name[i];
        } else {
            DBHelper helper = new DBHelper(MyApp.getInstance());
            Cursor cursor = null;

            try {
                cursor = helper.query(TELECOM_NUM);

                while(cursor.moveToNext()) {
                    appname = cursor.getString(1);
                }
            } catch (Exception e) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }

        return appname;
    }

    protected static int getIndexByMyApp(int i) {
        String defaultAppName = getDefaultAppNameByMyApp(i);
        // The name Utils.getValue returns for KEY_MY_APP[i], with the default passed as its
        // fallback, is resolved by getAppIndex, so an unknown name gives -1; i must be a valid
        // position in KEY_MY_APP.
        int ret = getAppIndex(Utils.getValue(Const.KEY_MY_APP[i], defaultAppName));
        return ret;
    }

    /**
     * Returns "" for a negative index or a missing row; otherwise it reads the built-in array or
     * database column 1.
     */
    protected static String getNameByMyIndex(int index) {
        String appname = "";
        if (index < 0) {

        } else if (index < TELECOM_NUM) {
            appname = name[index];
        } else {
            DBHelper helper = new DBHelper(MyApp.getInstance());
            Cursor cursor = null;

            try {
                cursor = helper.query(index);

                if (cursor.moveToNext()) {
                    appname = cursor.getString(1);
                }
            } catch (Exception ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }

        return appname;
    }

    protected static String getNameByMyFavor(int i) {
        int index = getIndexByMyApp(i);
        return getNameByMyIndex(index);
    }

    protected static String getWebByMyIndex(int index) {
        // This local shadows the static weburl, so this lookup leaves the value the processSelect
        // dialog uses untouched.
        String weburl = "";
        if (index < 0) {

        } else if (index < TELECOM_NUM) {
            weburl = web[index];
        } else {
            DBHelper helper = new DBHelper(MyApp.getInstance());
            Cursor cursor = null;

            try {
                cursor = helper.query(index);

                if (cursor.moveToNext()) {
                    weburl = cursor.getString(2);
                }
            } catch (Exception ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }

        return weburl;
    }

    protected static String getWebByMyFavor(int i) {
        int index = getIndexByMyApp(i);
        return getWebByMyIndex(index);
    }

    /**
     * Reads the description from the built-in array or database column 5; returns "" for -1 or a
     * missing row.
     */
    protected static String getTextByIndex(int index) {
        String text = "";
        if (index < 0) {

        } else if (index < TELECOM_NUM) {
            text = descript[index];
        } else {
            DBHelper helper = new DBHelper(MyApp.getInstance());
            Cursor cursor = null;

            try {
                cursor = helper.query(index);

                if (cursor.moveToNext()) {
                    text = cursor.getString(5);
                }
            } catch (Exception ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }

        return text;
    }

    protected static String getTextByMyFavor(int i) {
        int index = getIndexByMyApp(i);
        return getTextByIndex(index);
    }

    /**
     * Returns a drawable id for built-in entries and R.drawable.unknown for -1. Database entries
     * give 0, since their icon is a blob that getIconBitmapByMyFavor reads.
     */
    protected static int getIconByMyFavor(int i) {
        int index = getIndexByMyApp(i);
        if (index < 0) {
            return R.drawable.unknown;
        } else if (index < TELECOM_NUM) {
            return icon_normal[index];
        } else {
            return 0;
        }
    }

    protected static Bitmap getIconBitmapByMyFavor(int i) {
        int index = getIndexByMyApp(i);
        // This branch also covers -1, so an unresolved slot yields null without touching the
        // database.
        if (index < TELECOM_NUM) {
            return null;
        } else {
            return getAppIcon(index);
        }
    }

    /**
     * Returns the type flag: built-in array or database column 3, and 0 when the index is -1 or
     * the row is missing.
     */
    protected static int getTypeByMyFavor(int i) {
        int index = getIndexByMyApp(i);
        int isapp = 0;
        if (index < 0) {

        } else if (index < TELECOM_NUM) {
            isapp = type[index];
        } else {
            DBHelper helper = new DBHelper(MyApp.getInstance());
            Cursor cursor = null;

            try {
                cursor = helper.query(index);

                if (cursor.moveToNext()) {
                    isapp = cursor.getInt(3);
                }
            } catch (Exception ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }

        return isapp;
    }

    /**
     * Loads the entry for index and chooses an action. A web entry opens its page. An app entry
     * launches its package, except that a hot entry falls back to the page the first time it is
     * picked. If the launch fails, it falls back to the page when one exists. Otherwise it
     * finishes with an error message. context must be a DownloadAndInstallActivity, because it is
     * cast to call finish().
     */
    protected static void processSelect(final Context context, int index) {
        boolean launchWeb = false;
        int is_app = 0;
        String packagename = "";
        String text = "";
        int ishot = 0;
        int app_id = 0;
        // An empty id still allows launching but suppresses the report at the end.
        String id = Utils.getValue("current_id", "");
        if (index < 0) {

        } else {
            if (index < TELECOM_NUM) {
                weburl = web[index];
                is_app = type[index];
                packagename = app[index];
                app_name = name[index];
                text = descript[index];
            } else {
                // The statics are cleared first so that a missing or failing row leaves them empty
                // rather than holding the previous selection's values.
                weburl = "";
                app_name = "";
                DBHelper helper = new DBHelper(MyApp.getInstance());
                Cursor cursor = null;

                try {
                    cursor = helper.query(index);

                    if (cursor.moveToNext()) {
                        weburl = cursor.getString(2);
                        is_app = cursor.getInt(3);
                        packagename = cursor.getString(4);
                        app_name = cursor.getString(1);
                        ishot = cursor.getInt(7);
                        app_id = cursor.getInt(8);
                        text = cursor.getString(5);
                    }
                } catch (Exception e) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (helper != null) {
                        helper.close();
                    }
                }
            }

            /* 0 web, 1 app */
            if (is_app == 0) {
                launchWeb = true;
            } else if (is_app == 1 && !packagename.equals("")) {
                // The visited flag is kept per app_id, so a hot entry shows its page only once and
                // is launched on later picks.
                if (ishot == 1 && !Utils.getValue(app_id+"visited", false)) {
                    Utils.setValue(app_id+"visited", true);
                    launchWeb = true;
                } else {
                    PackageManager pm = context.getPackageManager();
                    Intent launcher = null;
                    try {
                        // If the package has no launch intent, or starting it throws, launcher
                        // ends up null and the web fallback below applies.
                        launcher = pm.getLaunchIntentForPackage(packagename);
                        context.startActivity(launcher);
                    } catch (Exception e) {
                        launcher = null;
                    }

                    if (launcher == null) {
                        if (weburl.equals("")) {
                            ((DownloadAndInstallActivity) context).finish();
                            Utils.Message(context, context.getString(R.string.error_not_found_app));
                        } else {
                            launchWeb = true;
                        }
                    } else {
                        ((DownloadAndInstallActivity) context).finish();
                    }
                }
            }

            // Worked example: a weburl ending in "id=39" gives "39"; an address with no '=' leaves
            // this "" and the page opens directly.
            String xh_app_id = "";

            if (!weburl.equals("")) {
                int p = weburl.lastIndexOf("=");
                if (p != -1) {
                    xh_app_id = weburl.substring(p + 1);
                }
            }

            if (launchWeb) {
                if (!weburl.equals("")) {
                    if (!xh_app_id.equals("")) {
                        // The dialog offers direct download, download through the browser, or
                        // cancel; the Back key and every button finish the activity.
                        new AlertDialog.Builder(context).setTitle(R.string.title_if_download)
                                .setMessage(text).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
                                            ((DownloadAndInstallActivity) context).finish();
                                        }

                                        return false;
                                    }
                                })
                                .setPositiveButton("直接下载", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // downloaders is keyed by URL, so an existing entry means
                                        // the same URL is already downloading and no second
                                        // Downloader is started.
                                        Downloader loader = MyApp.downloaders.get(weburl);
                                        if (loader == null) {
                                            loader = new Downloader(weburl, app_name, 1, MyApp.getInstance(), null);
                                            loader.download();
                                        } else {
                                            // 提示程序正在下载
                                            Utils.Message(MyApp.getInstance(), "正在后台下载");
                                        }
                                        ((DownloadAndInstallActivity) context).finish();
                                    }
                                })
                                .setNeutralButton("网页下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Uri uri = Uri.parse(weburl);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        context.startActivity(it);
                                        ((DownloadAndInstallActivity) context).finish();
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ((DownloadAndInstallActivity) context).finish();
                                    }
                                }).show();
                        // This runs as soon as show() returns, before any button can be clicked.
                        // Because the listeners read the static field at click time, both download
                        // buttons use this server address built from id, xh_app_id and index, not
                        // the entry's own web value.
                        weburl = "http://203.0.113.70:8080/ymbserver/getAppURL.jsp?id="+id+"&appID="+xh_app_id+"&appIndex="+index;
                    } else {
                        ((DownloadAndInstallActivity) context).finish();
                        Uri uri = Uri.parse(weburl);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(it); 
                    }
                }
            }

            // The report is sent only with a known id, and for app entries only when checkApkExist
            // finds the package. This happens whatever action was taken above.
            if (!id.equals("")
                    && (is_app == 0 || Utils.checkApkExist(context, packagename))) {
                new UploadThread(id, app_name, app_id, xh_app_id, ishot).start();
            }
        }
    }

    /**
     * Sends one selection report off the caller's thread. Fields are copied at construction, so
     * later changes to AllApp's statics do not affect it.
     */
    private static class UploadThread extends Thread {
        private String mId;
        private String mName;
        private int mAppId;
        private String mXHAppId;
        private int mIshot;

        public UploadThread(String id, String name, int app_id, String xh_app_id, int ishot) {
            mId = id;
            mName = name;
            mAppId = app_id;
            mXHAppId = xh_app_id;
            mIshot = ishot;
        }

        @Override
        public void run() {
            try {
                // The city falls back to the default given here when no value is stored; city and
                // name are URL-encoded as UTF-8 before being joined into the query.
                String city = URLEncoder.encode(Utils.getValue("city", "合肥"), "UTF-8");
                mName = URLEncoder.encode(mName, "UTF-8");
                String url = mUrl + "?id=" + mId
                        + "&city=" + city
                        + "&name=" + mName
                        + "&app_id=" + mAppId
                        + "&ishot=" + mIshot
                        + "&xh_app_id=" + mXHAppId;
                Utils.LogInfo(url);
                // The returned text is not used, and any failure is only logged.
                NetTool.getTextContent(url, "GB2312");
            } catch (Exception ex) {
                Utils.LogInfo(ex.toString());
            }
        }
    }
}
