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
        GameUtilBuild instance = GameUtilBuild.getIntance();
        String spareDomain = GameUtilBuild.getSpareDomain(context);
        StringBuilder baseUrl;
        if (spareDomain != null && spareDomain.length() > 0) {
            baseUrl = new StringBuilder("http://sdk.").append(spareDomain).append("/chksdkupdate.php");
        }
        else {
            baseUrl = new StringBuilder("http://sdk.updates-host.example/chksdkupdate.php");
        }
        StringBuilder url = new StringBuilder(baseUrl.toString());
        url.append(new StringBuilder("?sdkver=").append(instance.getOTAVersion()).toString());
        url.append(new StringBuilder("&compver=").append(instance.getCurrentCompVersion()).toString());
        url.append(new StringBuilder("&mainver=").append(instance.getCurrentMainVersion()).toString());
        url.append(new StringBuilder("&expver=").append(instance.getExpVersion()).toString());
        url.append(new StringBuilder("&chid=").append(instance.getApkMainCh()).toString());
        url.append(new StringBuilder("&type=").append(instance.getPlatformType(context)).toString());
        url.append(new StringBuilder("&pkg=").append(context.getPackageName()).toString());
        url.append(new StringBuilder("&api=").append(Build.VERSION.SDK_INT).toString());
        url.append(new StringBuilder("&release=").append(Build.VERSION.RELEASE).toString());
        try {
            // Device details are URL-encoded with spaces written as %20
            url.append(new StringBuilder("&abi=").append(URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&abi2=").append(URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&abilist=").append(URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&abilist32=").append(URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&abilist64=").append(URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&brand=").append(URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&manufacturer=").append(URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&model=").append(URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&product=").append(URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&cpmeta=").append(URLEncoder.encode(instance.getClientChId(), "UTF-8").replaceAll("\\+", "%20")).toString());
            url.append(new StringBuilder("&vercode=").append(URLEncoder.encode(String.valueOf(GameUtilBuild.getVersionCode(context)), "UTF-8").replaceAll("\\+", "%20")).toString());
            HttpGet httpGet = new HttpGet(url.toString());
            Log.d(TAG, new StringBuilder("nQueryUpdateInfo getURL:").append(url.toString()).toString());
            DefaultHttpClient defaultHttpClient;
            if (httpParams == null) {
                defaultHttpClient = new DefaultHttpClient();
            }
            else {
                defaultHttpClient = new DefaultHttpClient(httpParams);
            }
            HttpResponse response = defaultHttpClient.execute(httpGet);
            Log.d(TAG, new StringBuilder("getStatusCode=").append(response.getStatusLine().getStatusCode()).toString());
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
                Log.d(TAG, new StringBuilder("queryUpdateInfo result:").append(result).append(", response = ").append(response).toString());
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
                                String type = parser.getAttributeValue((String)null, "tp");
                                String flag = parser.getAttributeValue((String)null, "flag");
                                String source = parser.getAttributeValue((String)null, "source");
                                String vcode = parser.getAttributeValue((String)null, "vcode");
                                String vsize = parser.getAttributeValue((String)null, "vsize");
                                String vmd5 = parser.getAttributeValue((String)null, "vmd5");
                                if (type != null && flag != null && source != null && vcode != null && vsize != null && vmd5 != null) {
                                    Log.d(TAG, new StringBuilder("nQueryUpdateInfo flag=").append(flag).append(", source=").append(source).append(", vcode=").append(vcode).append(", vsize=").append(vsize).append(", vmd5=").append(vmd5).append(", type=").append(type).toString());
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
            Log.d(TAG, new StringBuilder("nQueryUpdateInfo error getStatusCode:").append(response.getStatusLine().getStatusCode()).toString());
            return list;
        }
        catch (Exception ex) {
            Log.d(TAG, new StringBuilder("nQueryUpdateInfo e=").append(ex).toString());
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
