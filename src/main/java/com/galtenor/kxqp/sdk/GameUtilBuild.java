/*
 * Collects build, channel and version values plus device details for the SDK, and keeps local
 * version files in step with built-in values. Most version and channel getters first look up the
 * package's ApplicationInfo and, if that works, return a fixed number; the static channel and OTA
 * getters also cache that number in SharedPreferences. The "current" version methods read files
 * under getAppRootDir, raise a lower stored value to the built-in one and write it back. Instance
 * methods work through the singleton's mContext, so setContext must run before them, while the
 * static twins take a Context argument instead. getSDKDataParam gathers device facts into JSON,
 * then Base64- and URL-encodes it.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Each lookup has an instance form that uses mContext and logs failures and a static form that
 * takes a Context; both return the same values.
 */
public class GameUtilBuild {
	/**
	 * Created lazily by getIntance; public, so other code may also read or replace it directly.
	 */
	public static GameUtilBuild instance = null;
	
	private Context mContext = null;
	/**
	 * Records whether external storage was mounted when the singleton was built and is not
	 * refreshed afterwards.
	 */
	private boolean hasSD = false;
	
	public static final boolean DEBUG = false;
	private static final String TAG = "LBCGUB";

	public static final String PLATFORM_DIR = "tmp";

	/**
	 * Creates the singleton on first call, and its mContext stays null until setContext is called
	 * on it.
	 */
	public static GameUtilBuild getIntance() {
		if (instance == null) {
			instance = new GameUtilBuild();
		}
		return instance;
	}
	
	/**
	 * Private, so getIntance is the only way the shown code obtains an instance.
	 */
	private GameUtilBuild() {
		hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Must be given a non-null Context before any instance method that dereferences mContext;
	 * getCurrentCompVersion and getCurrentMainVersion build their file path from it outside their
	 * try block.
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	public Context getContext() {
		return this.mContext;
	}
	
    /**
     * Returns the OTA version as text, for example "1014" once cached, so it does not come from
     * PackageInfo.versionName. It returns "" only if getOTAVersion throws, for instance with a
     * null context.
     */
    public static String getVersionName(Context context) {     
		String versionName = "";
		try {
        	versionName = String.valueOf(getOTAVersion(context));
        	if (versionName != null && versionName.length() > 0) {
        		return versionName;
        	}
        } catch (Exception e) {
        }
    	return "";
    }

	/**
	 * Reads versionCode from the installed package's PackageInfo; a NameNotFoundException is
	 * printed and 0 is returned.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Zero marks "not cached yet", so any nonzero value stored under "mainChannalId" is returned
	 * without touching the PackageManager. If the ApplicationInfo lookup fails, nothing is stored
	 * and 0 is returned, so the next call tries again.
	 */
	public static int getMainChId(Context context) {
		final SharedPreferences sharePref = context.getSharedPreferences("excl_lb_kxqpChannal", Context.MODE_PRIVATE);
		int mainChalID = sharePref.getInt("mainChannalId", 0);
		if (mainChalID != 0) {
			return mainChalID;
		}
		
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            
            // This fixed value is cached only after the ApplicationInfo lookup above has
            // succeeded.
            mainChalID = 59371;
			SharedPreferences.Editor edit = sharePref.edit();
			edit.putInt("mainChannalId", mainChalID);
			// commit writes synchronously, so a later call in this process sees the cached value
			// at once.
			edit.commit();
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
        } catch (NullPointerException localNullPointerException) {
        }

		return mainChalID;
	}
	
	/**
	 * Same cache-then-fix scheme as getMainChId, under the key "subChannalId", where the fixed
	 * value is 1.
	 */
	public static int getSubChId(Context context) {
		final SharedPreferences sharePref = context.getSharedPreferences("excl_lb_kxqpChannal", Context.MODE_PRIVATE);
		int subChalID = sharePref.getInt("subChannalId", 0);
		if (subChalID != 0) {
			return subChalID;
		}
		
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
            		context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            subChalID = 1;
            SharedPreferences.Editor edit = sharePref.edit();
			edit.putInt("subChannalId", subChalID);
			edit.commit();
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
        } catch (NullPointerException localNullPointerException) {
        }
		return subChalID;
	}
	
	/**
	 * Reads the "InChId" integer from the manifest meta-data and uses a fixed value when it is 0
	 * or missing. If the package has no meta-data, metaData is null, the NullPointerException is
	 * caught and 0 is returned. Nothing is cached.
	 */
	public static int getApkMainCh(Context context) {
		int ch = 0;
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            ch = metaData.getInt("InChId");
            if (ch == 0) {
	            ch = 59371;
            }
        } catch (Exception localNameNotFoundException) {
        }
		return ch;
	}
	
	/**
	 * Returns 1 when the ApplicationInfo lookup succeeds and 0 when it throws; the result is not
	 * cached.
	 */
	public static int getApkSubCh(Context context) {
		int ch = 0;
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            ch = 1;
        } catch (Exception localNameNotFoundException) {
        }
		return ch;
	}
	
	/**
	 * Instance twin of the static getApkMainCh. A null mContext throws inside the try, so it logs
	 * and returns 0.
	 */
	public int getApkMainCh() {
		int ch = 0;
		try {
            PackageManager localPackageManager = mContext.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            ch = metaData.getInt("InChId");
            if (ch == 0) {
	            ch = 59371;
            }
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getApkMainCh e:" + localNameNotFoundException);
        }
		return ch;
	}
	
	/**
	 * Instance twin of the static getApkSubCh: 1 on a successful lookup, 0 with a log line
	 * otherwise.
	 */
	public int getApkSubCh() {
		int ch = 0;
		try {
            PackageManager localPackageManager = mContext.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            ch = 1;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getApkSubCh e:" + localNameNotFoundException);
        }
		return ch;
	}
	
	/**
	 * Cached in its own preferences file, separate from the channel file. Zero means "not cached",
	 * so a successful lookup stores 1014 once, and later calls return it from preferences.
	 */
	public static int getOTAVersion(Context context) {
		final SharedPreferences sharePref = context.getSharedPreferences("excl_lb_kxqpVersion", Context.MODE_PRIVATE);
		int otaver = sharePref.getInt("OTAVersion", 0);
		if (otaver != 0) {
			return otaver;
		}
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            otaver = 1014;
            SharedPreferences.Editor edit = sharePref.edit();
			edit.putInt("OTAVersion", otaver);
			edit.commit();
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
        } catch (NullPointerException localNullPointerException) {
        }

		return otaver;
	}
	
	/**
	 * Unlike the static form this neither reads nor writes the preference cache; it returns 1014
	 * on a successful lookup and 0 otherwise.
	 */
	public int getOTAVersion() {
		int otaver = 0;
		try {
            PackageManager localPackageManager = mContext.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            otaver = 1014;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getOTAVersion e:" + localNameNotFoundException);
        }
		return otaver;
	}
	
	/**
	 * Built-in component version: 17900 when the lookup succeeds, 0 with a log line if it fails.
	 * getCurrentCompVersion compares the stored file value against this.
	 */
	public int getCompVersion() {
		int compVersion = 0;
		try {
            PackageManager localPackageManager = mContext.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            compVersion = 17900;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getCompVersion e:" + localNameNotFoundException);
        }
		return compVersion;
	}
	
	/**
	 * Static twin of getCompVersion; gives the same 17900 or 0 for the given Context.
	 */
	public static int getCompVersion(Context context) {
		int compVersion = 0;
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
            		context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            compVersion = 17900;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getCompVersion e:" + localNameNotFoundException);
        }
		return compVersion;
	}
	
	/**
	 * Returns the stored component version, raised to the built-in value when lower. Example: a
	 * file holding "17800" with built-in 17900 gives "17900" and rewrites the file, while "18000"
	 * is returned unchanged. With no file it writes the built-in value only when GameSdk.vmExists
	 * is true, and otherwise returns "-1". On an exception the value read so far is returned, so
	 * unparsable text comes back as read, and a failure before reading gives null.
	 */
	public String getCurrentCompVersion() {
		String filePath = getAppRootDir(mContext) + "game_res/compVersion";
		String charsetName = "UTF-8";
		
		String compVersion = null;
		try {
			File compVerFile = new File(filePath);
			if (compVerFile.exists()) {
				InputStreamReader read = new InputStreamReader(new FileInputStream(compVerFile), charsetName);
				BufferedReader bufferedReader = new BufferedReader(read);
				// Only the first line is taken as the version; any later lines are ignored.
				compVersion = bufferedReader.readLine();
				int manifestComVer = getCompVersion();
				read.close();
				
				if (compVersion == null || compVersion.length() == 0) {
					Log.d(TAG, "getCurrentCompVersion compVersion:" + compVersion);
					compVersion = String.valueOf(getCompVersion(mContext));
				}
				// Throws NumberFormatException for non-numeric text, which the outer catch
				// handles, leaving compVersion as the raw line.
				int realComVer = Integer.parseInt(compVersion);
				//清单文件的版本高于本地gomain的的版本
				if (realComVer < manifestComVer) {
					compVersion = String.valueOf(manifestComVer);
					saveCompVersionToFile(compVersion);
				}
			} else {
				if (GameSdk.vmExists(mContext)) {
					//没有本地版本文件，使用默认版本号并保存
					compVersion = String.valueOf(getCompVersion());
					saveCompVersionToFile(compVersion);
				} else {
					compVersion = "-1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return compVersion;
	}
	
	/**
	 * Static twin of the instance getCurrentCompVersion with the same cases, except that it starts
	 * from "0", so an early exception returns "0" rather than null.
	 */
	public static String getCurrentCompVersion(Context context) {
		String filePath = getAppRootDir(context) + "game_res/compVersion";
		String charsetName = "UTF-8";
		
		String compVersion = "0";
		try {
			File compVerFile = new File(filePath);
			if (compVerFile.exists()) {
				InputStreamReader read = new InputStreamReader(new FileInputStream(compVerFile), charsetName);
				BufferedReader bufferedReader = new BufferedReader(read);
				compVersion = bufferedReader.readLine();
				int manifestComVer = getCompVersion(context);
				read.close();
				
				if (compVersion == null || compVersion.length() == 0) {
					Log.d(TAG, "getCurrentCompVersion context compVersion:" + compVersion);
					compVersion = String.valueOf(getCompVersion(context));
				}
				int realComVer = Integer.parseInt(compVersion);
				//清单文件的版本高于本地gomain的的版本
				if (realComVer < manifestComVer) {
					compVersion = String.valueOf(manifestComVer);
					saveCompVersionToFile(compVersion, context);
				}
			} else {
				if (GameSdk.vmExists(context)) {
					//没有本地版本文件，使用默认版本号并保存
					compVersion = String.valueOf(getCompVersion(context));
					saveCompVersionToFile(compVersion, context);
				} else {
					compVersion = "-1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return compVersion;
	}
	
	/**
	 * Blank or null input is ignored, so the file never becomes empty through this method. The old
	 * file is deleted, parent directories are created, and the text is written with the platform
	 * default charset, which gives the same bytes as UTF-8 for digits.
	 */
	public void saveCompVersionToFile(String compVersion) {
		if (compVersion == null || compVersion.trim().length() <= 0) {
			return;
		}
		String comVersionFilePath = getAppRootDir(mContext) + "game_res/compVersion";

		File file = new File(comVersionFilePath);
		try {
			if (file.exists()) {
				file.delete();
			}
			file.getParentFile().mkdirs();
			FileOutputStream fileOut = new FileOutputStream(file);
			fileOut.write(compVersion.getBytes());
			fileOut.flush();
			fileOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static twin of saveCompVersionToFile(String), writing the same path resolved from the given
	 * Context.
	 */
	public static void saveCompVersionToFile(String compVersion, Context context) {
		if (compVersion == null || compVersion.trim().length() <= 0) {
			return;
		}
		String comVersionFilePath = getAppRootDir(context) + "game_res/compVersion";

		File file = new File(comVersionFilePath);
		try {
			if (file.exists()) {
				file.delete();
			}
			file.getParentFile().mkdirs();
			FileOutputStream fileOut = new FileOutputStream(file);
			fileOut.write(compVersion.getBytes());
			fileOut.flush();
			fileOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built-in main version: 1002 on a successful lookup, 0 if it fails. The stored value in
	 * verinfo.cfg is measured against it.
	 */
	public int getMainVersion() {
		int mainVersion = 0;
		try {
            PackageManager localPackageManager = mContext.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            mainVersion = 1002;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getCompVersion e:" + localNameNotFoundException);
        }
		return mainVersion;
	}
	
	/**
	 * Static twin of getMainVersion, returning 1002 or 0.
	 */
	public static int getMainVersion(Context context) {
		int mainVersion = 0;
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
            		context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            mainVersion = 1002;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getCompVersion e:" + localNameNotFoundException);
        }
		return mainVersion;
	}
	
	/**
	 * Reads verinfo.cfg as XML and takes the version attribute of a "main" element, compared
	 * case-insensitively; if there are several, the last one wins. Example: <main version="1001"
	 * /> with built-in 1002 returns "1002" and updates the file. A blank file leaves the value at
	 * "0", which is below 1002, so it is also raised and saved. With no file, the built-in value
	 * is written only if GameSdk.mainExists is true; otherwise it returns "-1".
	 */
	public String getCurrentMainVersion() {
		String filePath = getAppRootDir(mContext) + "game_res/verinfo.cfg";
		String charsetName = "UTF-8";
		
		String mainVersion = "0";
		try {
			File mainVerFile = new File(filePath);
			if (mainVerFile.exists()) {
				StringBuilder sPlatformInfo = new StringBuilder();
				InputStream is = new FileInputStream(filePath);
				byte[] buf = new byte[1024];
				int len = 0;
				// Reads in 1 KB chunks until read returns 0 or -1, building the whole file in
				// memory before parsing.
				while ((len = is.read(buf)) > 0) {
					sPlatformInfo.append(new String(buf, 0, len, charsetName));
				}
				is.close();
				
				String infoStr = sPlatformInfo.toString();
				//解析xml文件，获取主版本号
				if (infoStr != null && infoStr.trim() != null && infoStr.trim().length() > 0) {
					is = new ByteArrayInputStream(infoStr.getBytes());
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(is, charsetName);
					int event = xmlPullParser.getEventType();
					String serverTag = "main";
					// Walks every parser event until END_DOCUMENT and only looks at start tags, so
					// the element's position and depth do not matter.
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
							case XmlPullParser.START_TAG://开始元素事件
								String name = xmlPullParser.getName();
								if (name.equalsIgnoreCase(serverTag)) {
									// Gives null when the "main" tag has no version attribute; the
									// null check below then falls back to the built-in value.
									mainVersion = xmlPullParser.getAttributeValue(null, "version");
								}
								break;
						}
						event = xmlPullParser.next();
					}
					is.close();
				}
				
				int manifestMainVer = getMainVersion();
				if (mainVersion == null || mainVersion.length() == 0) {
					Log.d(TAG, "getCurrentMainVersion mainVersion:" + mainVersion);
					mainVersion = String.valueOf(getMainVersion());
				}
				// Non-numeric version text throws here and the catch returns that raw text.
				int realMainVer = Integer.parseInt(mainVersion);
				//清单文件的版本高于本地gomain的的版本
				if (realMainVer < manifestMainVer) {
					mainVersion = String.valueOf(manifestMainVer);
					saveMainVersionToFile(mainVersion);
				}
			} else {
				if (GameSdk.mainExists(mContext)) {
					//没有本地版本文件，使用默认版本号并保存
					mainVersion = String.valueOf(getMainVersion());
					saveMainVersionToFile(mainVersion);
				} else {
					mainVersion = "-1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mainVersion;
	}
	
	/**
	 * Static twin of the instance getCurrentMainVersion with identical cases, resolving paths and
	 * built-in values from the given Context.
	 */
	public static String getCurrentMainVersion(Context context) {
		String filePath = getAppRootDir(context) + "game_res/verinfo.cfg";
		String charsetName = "UTF-8";
		
		String mainVersion = "0";
		try {
			File mainVerFile = new File(filePath);
			if (mainVerFile.exists()) {
				StringBuilder sPlatformInfo = new StringBuilder();
				InputStream is = new FileInputStream(filePath);
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = is.read(buf)) > 0) {
					sPlatformInfo.append(new String(buf, 0, len, charsetName));
				}
				is.close();
				
				String infoStr = sPlatformInfo.toString();
				//解析xml文件，获取主版本号
				if (infoStr != null && infoStr.trim() != null && infoStr.trim().length() > 0) {
					is = new ByteArrayInputStream(infoStr.getBytes());
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(is, charsetName);
					int event = xmlPullParser.getEventType();
					String serverTag = "main";
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
							case XmlPullParser.START_TAG://开始元素事件
								String name = xmlPullParser.getName();
								if (name.equalsIgnoreCase(serverTag)) {
									mainVersion = xmlPullParser.getAttributeValue(null, "version");
								}
								break;
						}
						event = xmlPullParser.next();
					}
					is.close();
				}
				
				int manifestMainVer = getMainVersion(context);
				if (mainVersion == null || mainVersion.length() == 0) {
					Log.d(TAG, "getCurrentMainVersion context mainVersion:" + mainVersion);
					mainVersion = String.valueOf(getMainVersion(context));
				}
				int realMainVer = Integer.parseInt(mainVersion);
				//清单文件的版本高于本地gomain的的版本
				if (realMainVer < manifestMainVer) {
					mainVersion = String.valueOf(manifestMainVer);
					saveMainVersionToFile(mainVersion, context);
				}
			} else {
				if (GameSdk.mainExists(context)) {
					//没有本地版本文件，使用默认版本号并保存
					mainVersion = String.valueOf(getMainVersion(context));
					saveMainVersionToFile(mainVersion, context);
				} else {
					mainVersion = "-1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mainVersion;
	}
	
	/**
	 * Updates the version in place when the file already has content, and otherwise writes a
	 * minimal verinfo document. Lines are joined without separators, so rewritten content loses
	 * its line breaks. Example: <main version="1001" /> becomes <main version="1002" />, with only
	 * the text between the first pair of double quotes after "version=" replaced. Content with no
	 * "<main" tag, or no double-quoted value after it, is written back unchanged.
	 */
	public void saveMainVersionToFile(String mainVersion) {
		if (mainVersion == null || mainVersion.trim().length() <= 0) {
			return;
		}
		
		String charsetName = "UTF-8";
		String data = "";
		String filePath = getAppRootDir(mContext) + "game_res/verinfo.cfg";
		File mainVerFile = new File(filePath);
		try {
			//如果已经存在文件，从原来的文件中读取内容
			if (mainVerFile.exists()) {
				InputStreamReader read = new InputStreamReader(new FileInputStream(mainVerFile), charsetName);
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				while ((lineTxt = bufferedReader.readLine()) != null) {
					data += lineTxt;
				}
				read.close();
				
				//更新覆盖旧的主版本号
				if (data.length() > 0) {   
					StringBuilder builder = new StringBuilder(data);
					int mainVersionTag = builder.indexOf("<main");
					
					if (mainVersionTag >= 0) {
						// Starts searching 5 characters past "<main", just beyond the tag name, so
						// only a version attribute on or after that tag is matched.
						int versionTag = builder.indexOf("version=", mainVersionTag + 5);
						if (versionTag >= 0) {
							int start = builder.indexOf("\"", versionTag);
							int end = builder.indexOf("\"", start + 1);
							if (start >= 0 && end >= 0) {
								// Deletes the old value between the quotes and inserts the new one
								// at the same spot, leaving both quotes in place.
								builder.delete(start + 1, end);
								builder.insert(start + 1, mainVersion);
								data = builder.toString();
							}
						}
					}
				} 
			}
			//如果不存在文件或者之前的文件是空文件，重新写
			if (data.length() == 0) {
				//不存在文件，直接插入最新的VERSIONINFO
				StringBuilder newVerBuilder = new StringBuilder();
				newVerBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				newVerBuilder.append("<verinfo>\n");
				newVerBuilder.append("<main version=\"" + mainVersion + "\" />\n");
				newVerBuilder.append("</verinfo>");
				data = newVerBuilder.toString();
			}
			
			// An existing file is deleted and a missing one gets its parent directories created,
			// then the content is written fresh as UTF-8.
			if (!mainVerFile.exists()) {
				mainVerFile.getParentFile().mkdirs();
				mainVerFile.createNewFile();
			} else {
				mainVerFile.delete();
			}
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(mainVerFile), charsetName);
			BufferedWriter out = new BufferedWriter(writer);
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static twin of saveMainVersionToFile(String), using the path resolved from the given
	 * Context.
	 */
	public static void saveMainVersionToFile(String mainVersion, Context context) {
		if (mainVersion == null || mainVersion.trim().length() <= 0) {
			return;
		}
		
		String charsetName = "UTF-8";
		String data = "";
		String filePath = getAppRootDir(context) + "game_res/verinfo.cfg";
		File mainVerFile = new File(filePath);
		try {
			//如果已经存在文件，从原来的文件中读取内容
			if (mainVerFile.exists()) {
				InputStreamReader read = new InputStreamReader(new FileInputStream(mainVerFile), charsetName);
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				while ((lineTxt = bufferedReader.readLine()) != null) {
					data += lineTxt;
				}
				read.close();
				
				//更新覆盖旧的主版本号
				if (data.length() > 0) {
					StringBuilder builder = new StringBuilder(data);
					int mainVersionTag = builder.indexOf("<main");
					
					if (mainVersionTag >= 0) {
						int versionTag = builder.indexOf("version=", mainVersionTag + 5);
						if (versionTag >= 0) {
							int start = builder.indexOf("\"", versionTag);
							int end = builder.indexOf("\"", start + 1);
							if (start >= 0 && end >= 0) {
								builder.delete(start + 1, end);
								builder.insert(start + 1, mainVersion);
								data = builder.toString();
							}
						}
					}
				} 
			}
			//如果不存在文件或者之前的文件是空文件，重新写
			if (data.length() == 0) {
				//不存在文件，直接插入最新的VERSIONINFO
				StringBuilder newVerBuilder = new StringBuilder();
				newVerBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				newVerBuilder.append("<verinfo>\n");
				newVerBuilder.append("<main version=\"" + mainVersion + "\" />\n");
				newVerBuilder.append("</verinfo>");
				data = newVerBuilder.toString();
			}
			
			if (!mainVerFile.exists()) {
				mainVerFile.getParentFile().mkdirs();
				mainVerFile.createNewFile();
			} else {
				mainVerFile.delete();
			}
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(mainVerFile), charsetName);
			BufferedWriter out = new BufferedWriter(writer);
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 2 on a successful lookup and 0 with a log line on failure; nothing is cached.
	 */
	public int getExpVersion() {
		int expVersion = 0;
		try {
            PackageManager localPackageManager = mContext.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
    				mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            expVersion = 2;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getExpVersion e:" + localNameNotFoundException);
        }
		return expVersion;
	}
	
	/**
	 * Static twin of getExpVersion, returning 2 or 0.
	 */
	public static int getExpVersion(Context context) {
		int expVersion = 0;
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
            		context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
            expVersion = 2;
        } catch (Exception localNameNotFoundException) {
        	Log.d(TAG, "getExpVersion e:" + localNameNotFoundException);
        }
		return expVersion;
	}
	
	/**
	 * defaultPlatform is never reassigned after its initial "", so this returns "" whether or not
	 * the lookup succeeds.
	 */
	public static String getDefaultPayPlatform(Context context) {
		String defaultPlatform = "";
		try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
            		context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = localApplicationInfo.metaData;
		} catch (PackageManager.NameNotFoundException localNameNotFoundException) {
        } catch (NullPointerException localNullPointerException) {
        }
		return defaultPlatform;
	}

	/**
	 * Builds a map of string values keyed by short names, with "platform" fixed at "10". Calling
	 * it has side effects: the channel and OTA getters may write preferences, and the
	 * current-version getters may rewrite files under the app root.
	 */
	public static Map getAllInfos(Context context) {
		Map gameInfos = new HashMap();
		gameInfos.put("platform", "10");
		
		gameInfos.put("vername", getVersionName(context));
		gameInfos.put("vercode", String.valueOf(getVersionCode(context)));
		gameInfos.put("mainch", String.valueOf(getMainChId(context)));
		gameInfos.put("subch", String.valueOf(getSubChId(context)));
		gameInfos.put("apkmainch", String.valueOf(getApkMainCh(context)));
		gameInfos.put("apksubch", String.valueOf(getApkSubCh(context)));
		gameInfos.put("otaver", String.valueOf(getOTAVersion(context)));
		gameInfos.put("compver", String.valueOf(getCompVersion(context)));
		gameInfos.put("currcompver", getCurrentCompVersion(context));
		gameInfos.put("mainver", String.valueOf(getMainVersion(context)));
		gameInfos.put("currmainver", getCurrentMainVersion(context));
		gameInfos.put("defaultpay", getDefaultPayPlatform(context));
		
		return gameInfos;
	}
	
	/**
	 * The returned path ends with a slash so callers can append "game_res/..." directly. With
	 * mounted storage at /storage/emulated/0 and package com.example.app it gives
	 * /storage/emulated/0/.com.example.app/, a hidden folder; otherwise it gives
	 * /data/data/com.example.app/. Storage state is checked on each call.
	 */
	public static String getAppRootDir(Context context) {
		String packageName = context.getPackageName();
		String root = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			root = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
		} else {
			root = "/data/data/" + packageName + "/";
		}
		return root;
	}
	
	/**
	 *  计算文件的md5
	 *  */
	public String computeFileMd5(String filePath) {
		// Returns null for a null or empty path, a missing file, or any read or digest failure;
		// otherwise it returns 32 lowercase hex characters.
		if (filePath == null || filePath.length() == 0) {
			return null;
		}
		File file = new File(filePath);
		String checksum = null;
		if (file.exists()) {
			FileInputStream fis = null;
			byte[] digest = null;
			byte[] buffer = new byte[1024];
			int len = 0;
			try{
				MessageDigest digester = 
						MessageDigest.getInstance("MD5");
				fis = new FileInputStream(file);
			    while ((len = fis.read(buffer, 0, 1024))
			             != -1) {
			       digester.update(buffer, 0, len);
			    }
				fis.close();
			    digest = digester.digest();
				
				StringBuffer buf = new StringBuffer();
				for (int i=0; i<digest.length; i++) {
					// Adding 0x100 forces three hex digits, and dropping the first keeps a leading
					// zero. Example: byte 0x0a gives 10+256=266, which is "10a", and then "0a".
					buf.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
				}
				checksum = buf.toString();
			} catch(Exception e) {
				checksum = null;
				e.printStackTrace();
			}
		}
		
		return checksum;
	}

	/**
	 * Hashes the stream to its end and closes it once hashing completes; it returns null for a
	 * null stream or on failure.
	 */
	public String computeStreamMd5(InputStream stream) {
		if (stream == null) {
			return null;
		}

		byte[] buffer = new byte[1024];
		int len = 0;
		String result = null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			while ((len = stream.read(buffer, 0, 1024)) != -1) {
				digester.update(buffer, 0, len);
			}
			stream.close();
			byte[] digest = digester.digest();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				buf.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
			}
			result = buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Treats the bytes as little-endian with each byte masked to unsigned. Example: {0x01, 0x02}
	 * gives 1 + (2<<8) = 513. An empty array gives 0. For a fifth byte the shift of 32 wraps to 0
	 * under Java's int shift rules, so it is added to the low byte.
	 */
	public static int byteArraytoInt(byte[] bs) {
		int number = 0;
		for (int i = 0; i < bs.length; i++) {
			number +=  ((int)bs[i] & 0xff) << 8*(i);
		}
		return number;
	}
	
	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().toString();
	}
	
	/**
	 * On API 8 and below it multiplies StatFs available blocks by block size. Later versions use
	 * File.getFreeSpace, which counts unallocated bytes, on the directory itself or on the parent
	 * of a non-directory path. The result is in bytes.
	 */
	@SuppressWarnings("deprecation")
	public static long getFreeSpace(String path) {  
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) { //up to 2.2
        	StatFs statFs = new StatFs(path);      
    		long blockSize = statFs.getBlockSize();   
    		long freeBlocks = statFs.getAvailableBlocks();
    		return (freeBlocks * blockSize);  
        }
        File pathFile = new File(path);
        if (!pathFile.isDirectory()) {
        	pathFile = pathFile.getParentFile();
        }
        return pathFile.getFreeSpace();
	}        
	
	/**
	 * Same logic as the String overload, taking a File.
	 */
	@SuppressWarnings("deprecation")
	public static long getFreeSpace(File path) {  
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) { //up to 2.2
        	StatFs statFs = new StatFs(path.getPath());      
    		long blockSize = statFs.getBlockSize();   
    		long freeBlocks = statFs.getAvailableBlocks();
    		return (freeBlocks * blockSize);  
        }
        File pathFile = path;
        if (!pathFile.isDirectory()) {
        	pathFile = pathFile.getParentFile();
        }
        return pathFile.getFreeSpace();
	}        
	
	/**
	 * Skips the copy only when both path strings are equal. The destination is opened and
	 * truncated before the source, so a missing source leaves an empty destination and the
	 * IOException propagates. Both streams are closed in finally.
	 */
	public void copyFile(File from, File to) throws IOException {
		Log.d(TAG, "copyFile " + from.getPath() + " to " + to.getPath());
		if (!from.getPath().equals(to.getPath())) {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(from));
				byte[] buf = new byte[8192];
				int len = 0;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				if (in != null) in.close();
				out.close();
			}
		}
	}
	
	/**
	 * Uses MODE_MULTI_PROCESS from Honeycomb on, so values written by another process are re-read.
	 * It returns "" when the key is absent and null if the preferences call throws.
	 */
	public static String getSpareDomain(Context context){
		String spareDomain = null;
		try {
			final SharedPreferences sharePref = 
					context.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			spareDomain = sharePref.getString("spareDomain", "");
		} catch (Exception e) {
			Log.d(TAG, "getSpareDomain e:" + e);
		}
		return spareDomain;
    }

	/**
	 * Goes through getAllInfos, which always puts "platform" as "10", so all of that method's
	 * preference and file side effects run just to read this one value.
	 */
	public String getPlatformType(Context context) {
		Map allinfos = GameUtilBuild.getAllInfos(context);
		if (allinfos != null && allinfos.containsKey("platform")) {
			return (String)allinfos.get("platform");
		}
		return "10";
	}

	/**
	 * Uses the preference "clientchid" if it is set; otherwise it falls back to manifest meta-data
	 * and returns "0" when neither gives a value. The sentinel -123456 tells an integer meta-data
	 * value apart from a missing or string one. Example: ClientChId declared as 12345 gives
	 * "12345", and declared as "abc" gives "abc". The fallback is not written back to preferences.
	 */
	public String getClientChId() {
		String clientchid = mContext.getSharedPreferences("excl_lb_gameInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
				.getString("clientchid", null);
		String result = clientchid;
		if (clientchid == null) {
			try {
				PackageManager localPackageManager = mContext.getPackageManager();
				ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
						mContext.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = localApplicationInfo.metaData;
				int value = metaData.getInt("ClientChId", -123456);
				if (value != -123456) {
					result = String.valueOf(value);
				} else {
					result = metaData.getString("ClientChId");
				}

			} catch (Exception e) {
				Log.d(TAG, "getClientChId e:" + e);
			}
		}
		if (result == null) {
			result = "0";
		}

		return result;
	}

	/**
	 * 获取本机信息参数
	 */
	public String getSDKDataParam() {
		// Requires setContext to have been called; with a null mContext it returns "" before any
		// lookup.
		if (mContext == null) {
			return "";
		}

		String mainCh = String.valueOf(getApkMainCh());
		String subCh = String.valueOf(getApkSubCh());
		String verCode = String.valueOf(getVersionCode(mContext));
		// This call runs getAllInfos, so building the parameter may also update cached channel
		// values and rewrite version files.
		String vmType = getPlatformType(mContext);
		String gver = "1";
		String glvl = "1";
		String sdkVer = getSDKVersion();
		String androidVer = getAndroidVersion();
		String model = getModel();
		String imei = getIMEI(mContext);
		String imsi = getIMSI(mContext);
		String screen = getScreenDensity(mContext);
		String netType = getNetType(mContext);
		String memInfo = getTotalMemory();

		String sdkDataParam = "";
		try {
			JSONObject jsonObject = new JSONObject();
			// Each field is added only when it is non-null and non-empty, so IMEI or IMSI values
			// that are null or unavailable are simply left out of the JSON.
			if (mainCh != null && mainCh.length() > 0) {
				jsonObject.put("chid", mainCh);
			}

			if (subCh != null && subCh.length() > 0) {
				jsonObject.put("subchid", subCh);
			}

			if (verCode != null && verCode.length() > 0) {
				jsonObject.put("vercode", verCode);
			}

			if (vmType != null && vmType.length() > 0) {
				jsonObject.put("type", vmType);
			}

			if (gver != null && gver.length() > 0) {
				jsonObject.put("gver", gver);
			}

			if (glvl != null && glvl.length() > 0) {
				jsonObject.put("glvl", glvl);
			}

			if (sdkVer != null && sdkVer.length() > 0) {
				jsonObject.put("sdkver", sdkVer);
			}

			if (androidVer != null && androidVer.length() > 0) {
				jsonObject.put("andver", androidVer);
			}

			if (model != null && model.length() > 0) {
				jsonObject.put("model", model);
			}

			if (screen != null && screen.length() > 0) {
				jsonObject.put("screen", screen);
			}

			if (netType != null && netType.length() > 0) {
				jsonObject.put("nettype", netType);
			}

			if (imei != null && imei.length() > 0) {
				jsonObject.put("imei", imei);
			}

			if (imsi != null && imsi.length() > 0) {
				jsonObject.put("imsi", imsi);
			}

			if (memInfo != null && memInfo.length() > 0) {
				jsonObject.put("meminfo", memInfo);
			}

			// The package name is the one field added without a check.
			jsonObject.put("pkgname", mContext.getPackageName());

			sdkDataParam = jsonObject.toString();
			// Base64.DEFAULT inserts line breaks every 76 characters and a trailing newline.
			// URL-encoding then turns these into %0A and escapes '+', '/' and '=', so the result
			// fits in a query string.
			sdkDataParam = URLEncoder.encode(Base64.encodeToString(sdkDataParam.getBytes(), Base64.DEFAULT), "UTF-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sdkDataParam;
	}

	/**
	 * android SDK版本号
	 */
	public String getSDKVersion() {
		String ret = "";
		try{
			ret = Integer.toString(Build.VERSION.SDK_INT);
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Android版本号
	 */
	public String getAndroidVersion(){
		String ret = "";
		try{
			ret = Build.VERSION.RELEASE;
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 获取手机型号
	 */
	public String getModel(){
		String ret = "";
		try{
			ret = Build.MODEL;
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取手机IMEI
	 */
	public String getIMEI(Context context){
		// Needs phone-state permission. A SecurityException or a missing service is caught and ""
		// is returned, and getDeviceId itself may return null.
		String ret = "";
		try{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tm.getDeviceId();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取IMSI信息
	 */
	public String getIMSI(Context context){
		// Same failure handling as getIMEI; it can also return null when no subscriber ID is
		// available.
		String ret = "";
		try{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tm.getSubscriberId();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取分辨率
	 */
	public String getScreenDensity(Context context) {

		String ret = "";
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Gives the pixel size as width x height, such as "1080x1920", rather than a density
			// value.
			ret = dm.widthPixels + "x" + dm.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取上网方式
	 */
	public String getNetType(Context context) {
		String ret = "";
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null) {
				// Joins the type and subtype names with no separator, for example "MOBILE" and
				// "LTE" give "MOBILELTE". With no active network it returns "".
				ret = activeNetInfo.getTypeName() + activeNetInfo.getSubtypeName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取运行内存
	 */
	@SuppressWarnings("resource")
	public String getTotalMemory() {
		String str1 = "/proc/meminfo"; 
		String str2;
		String[] arrayOfString;
		long totalMemorySize = 0;

		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
			str2 = localBufferedReader.readLine(); //meminfo第一行是系统总内存大小，以kB为单位
			// A line like "MemTotal:   3891234 kB" splits into ["MemTotal:", "3891234", "kB"], so
			// index 1 holds the number.
			arrayOfString = str2.split("\\s+");

			totalMemorySize = Long.valueOf(arrayOfString[1]);//获得系统总内存，单位是KB
			localBufferedReader.close();
        } catch (Exception e) {
        }

		String result = "";
		final int OVER_KB_MIN_VALUE = 1024;
		final int OVER_MB_MIN_VALUE = 1024 * 1024;
		// If reading or parsing failed, the size stays 0 and the result is "0KB".
		if (totalMemorySize < OVER_KB_MIN_VALUE)  {
			result = String.valueOf(totalMemorySize) + "KB";
		} else if (totalMemorySize < OVER_MB_MIN_VALUE)  {
			// Integer division truncates, so 524288 kB gives "512MB" and 524800 kB also gives
			// "512MB".
			long MBValue = totalMemorySize / 1024;
			result = String.valueOf(MBValue) + "MB";
		} else {
			// Example: 3891234 kB / 1024 / 1024 is about 3.711, formatted as "3.71GB"; the English
			// locale keeps the decimal point a dot.
			float totalGBValue = totalMemorySize / 1024f / 1024f;//由于totalMemorySize是long型，转化为float保留小数
			result = String.format(Locale.ENGLISH, "%.2fGB", totalGBValue);
		}
		return result;

	}
	
	/**
     * 检测有没有WIFI
     */
    public static boolean checkWifiState(Context context) {
    	// Returns true only when an active network exists, is connected, and is of the Wi-Fi type;
    	// mobile or no connection gives false.
    	boolean result = false;
		ConnectivityManager mConnectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
			if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
				result = true;
			}
		}
		return result;
    }
}
