package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public final class SdkManager
{
    private static final String TAG = "SdkManager";
    private static SdkManager instance = null;
    private Context context = null;
    private String cachedString = null;
    private Object lock = new Object();
    
    private SdkManager() {}
    
    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }
    
    public final void attach(Context context) {
        this.context = context;
        if (GameUtilBuild.getIntance().getContext() == null) {
            GameUtilBuild.getIntance().setContext(context);
        }
    }
    
    public final List queryUpdateInfo(HttpParams httpParams) {
        Log.d(TAG, "QUI" + " entered.");
        return this.nQueryUpdateInfo(httpParams);
    }
    
    private List nQueryUpdateInfo(HttpParams httpParams) {
        Log.d(TAG, "nQueryUpdateInfo entered..");
        List<UpdateInfo> list = new ArrayList<>();
        GameUtilBuild util = GameUtilBuild.getIntance();
        String spareDomain = GameUtilBuild.getSpareDomain(context);
        StringBuilder baseUrl;
        if (spareDomain != null && spareDomain.length() > 0) {
            baseUrl = new StringBuilder("http://sdk.").append(spareDomain).append("/chksdkupdate.php");
        }
        else {
            baseUrl = new StringBuilder("http://sdk.updates-host.example/chksdkupdate.php");
        }
        StringBuilder url = new StringBuilder(baseUrl.toString());
        url.append("?sdkver=" + util.getOTAVersion());
        url.append("&compver=" + util.getCurrentCompVersion());
        url.append("&mainver=" + util.getCurrentMainVersion());
        url.append("&expver=" + util.getExpVersion());
        url.append("&chid=" + util.getApkMainCh());
        url.append("&type=" + util.getPlatformType(context));
        url.append("&pkg=" + context.getPackageName());
        url.append("&api=" + Build.VERSION.SDK_INT);
        url.append("&release=" + Build.VERSION.RELEASE);
        try {
            // Device details are URL-encoded with spaces written as %20
            url.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
            url.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
            url.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
            url.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
            url.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
            url.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
            url.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
            url.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
            url.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
            url.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8").replaceAll("\\+", "%20"));
            url.append("&vercode=" + URLEncoder.encode(String.valueOf(GameUtilBuild.getVersionCode(context)), "UTF-8").replaceAll("\\+", "%20"));
            HttpGet httpGet = new HttpGet(url.toString());
            Log.d(TAG, "nQueryUpdateInfo getURL:" + url.toString());
            DefaultHttpClient defaultHttpClient;
            if (httpParams == null) {
                defaultHttpClient = new DefaultHttpClient();
            }
            else {
                defaultHttpClient = new DefaultHttpClient(httpParams);
            }
            HttpResponse response = defaultHttpClient.execute(httpGet);
            Log.d(TAG, "getStatusCode=" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                int sdkInt = Build.VERSION.SDK_INT;
                int mode = Context.MODE_PRIVATE;
                if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                    mode = Context.MODE_MULTI_PROCESS;
                }
                SharedPreferences.Editor edit = context.getSharedPreferences("excl_lb_platform", mode).edit();
                edit.putLong("update_check_time", System.currentTimeMillis());
                edit.commit();
                String result = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "queryUpdateInfo result:" + result + ", response = " + response);
                String body = "";
                if (result != null) {
                    body = result;
                }
                if (body == null || body.trim().length() == 0) {
                    context.getSharedPreferences("excl_lb_updateInfo", Context.MODE_PRIVATE).edit().putString("updateInfo", "").commit();
                    return list;
                }
                ByteArrayInputStream byteArrayInputStream = null;
                if (body != null && !body.trim().equals("")) {
                    byteArrayInputStream = new ByteArrayInputStream(body.getBytes());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(byteArrayInputStream, "UTF-8");
                // Collect every <info> element that carries all required attributes
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            if (parser.getName().equalsIgnoreCase("info")) {
                                String type = parser.getAttributeValue(null, "tp");
                                String flag = parser.getAttributeValue(null, "flag");
                                String source = parser.getAttributeValue(null, "source");
                                String vcode = parser.getAttributeValue(null, "vcode");
                                String vsize = parser.getAttributeValue(null, "vsize");
                                String vmd5 = parser.getAttributeValue(null, "vmd5");
                                if (type != null && flag != null && source != null && vcode != null && vsize != null && vmd5 != null) {
                                    Log.d(TAG, "nQueryUpdateInfo flag=" + flag + ", source=" + source + ", vcode=" + vcode + ", vsize=" + vsize + ", vmd5=" + vmd5 + ", type=" + type);
                                    list.add(new UpdateInfo(type, flag.equals("1"), source, vcode, vsize, vmd5));
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                byteArrayInputStream.close();
                return list;
            }
            Log.d(TAG, "nQueryUpdateInfo error getStatusCode:" + response.getStatusLine().getStatusCode());
            return list;
        }
        catch (Exception ex) {
            Log.d(TAG, "nQueryUpdateInfo e=" + ex);
            ex.printStackTrace();
        }
        return list;
    }
    
    // Reads a system property through the hidden android.os.SystemProperties class
    private static String getSystemProperty(String s) {
        String value;
        try {
            Class<?> propertiesClass = Class.forName("android.os.SystemProperties");
            Method method = propertiesClass.getDeclaredMethod("get", String.class, String.class);
            method.setAccessible(true);
            value = (String)method.invoke(null, new Object[] { s, "" });
            if (value == null) {
                value = "";
            }
            return value;
        }
        catch (Exception ex) {
            value = "";
            return value;
        }
    }
}
