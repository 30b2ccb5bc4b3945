/*
 * Records uncaught exceptions to files and later picks one saved crash file for upload. init must
 * run first: it stores the Context used to read package info and installs this object as the
 * default uncaught handler. On a crash, version and Build fields are gathered into crashInfo and
 * written with the stack traces to crash_dmp/crash_<millis>.cr under the Cocos2dx writable path,
 * and then the process is killed. uploadCrashFiles later records one such file in pendingCrashFile
 * and hands this object to a CrashUploadThread.
 */
package cn.tellarel.cloudbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

import cn.tellarel.common.DeviceUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = CrashHandler.class.getSimpleName();
	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public final String reportUrl = "http://report.crashsink.example/clientUpload.php";
	public String pendingCrashFile = null;
	private String appVersion = null;
	private String channel = null;
	private Context context = null;
	/**
	 * Holds versionName, versionCode and each Build field whose value could be turned into text,
	 * and is written out as key=value lines.
	 */
	private Map<String,String> crashInfo = new HashMap<String, String>();
	private String crashDir = null;
	
	private CrashHandler(){
		crashDir = Cocos2dxHelper.getCocos2dxWritablePath();
		crashDir += "/crash_dmp";
		new File(crashDir).mkdirs();
	}
	
	public static CrashHandler getInstance(){
		if( instance == null){
			instance = new CrashHandler();
		}
		return instance;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null Throwable writes nothing, but the process is still paused and killed below.
		if( ex != null ){
			
			ex.getLocalizedMessage();
			
			collectDeviceInfo(context);
			saveCrashLog(ex);
			ex.printStackTrace();
		}
		
		try {
			// Waits three seconds before the process ends; an interrupt is only logged, and the
			// kill still follows.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error : ", e);
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
		
		System.exit(10);
	}
	
	private void collectDeviceInfo( Context ctx ){
		
		try {
			PackageManager pm = ctx.getPackageManager();
			
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if( pi != null){
				// A missing versionName is stored as the text "null", and versionCode is stored as
				// its decimal string.
				String versionName = pi.versionName == null? "null":pi.versionName;
				String versionCode = pi.versionCode + "";
				
				crashInfo.put("versionName", versionName);
				crashInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) { //当指定的包名找不到时
			Log.e(TAG, "an error occured when collect package info", e );
		}
		
		Field[] fields = Build.class.getDeclaredFields();	//反射
		for(Field field:fields){
			try {
				field.setAccessible(true); //将访问性设置为true，使反射field的方法可以实现访问private修饰的对象
				// Build fields are static, hence get(null). A field whose value is null throws on
				// toString, is caught just below, and is left out.
				crashInfo.put(field.getName(), field.get(null).toString() ); //field.get(null)获取属性的值
				
				Log.d(TAG, field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e(TAG, "an error occured when collect crash info", e);
			}
		}
	}
	
	private String saveCrashLog( Throwable ex ){

		StringBuffer sb = new StringBuffer();
		// Lines come out in HashMap order, which is unspecified, e.g. versionCode=12 may come
		// before or after versionName.
		for( Map.Entry<String, String> entry:crashInfo.entrySet() ){
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// After the main trace, prints each cause's own trace in turn, following getCause until it
		// returns null.
		while( cause != null){
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);

		String fileName = null;
        try {
        	long timestamp = System.currentTimeMillis();
        	String time = timestamp+"";
        	fileName = crashDir + "/crash_" + time + ".cr";
        	DeviceUtils.writeFileWithChmod(sb.toString(), fileName);
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
            fileName = null;
        }
        return fileName;
    }
	
	public final void init(Context ctx){
		context = ctx;
		appVersion = DeviceUtils.getAppVersion(ctx);

		channel = "wht";
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public final String getReportUrl(){
		String url = reportUrl;

		// After init this yields reportUrl followed by ?version=<appVersion>&channel=wht; before
		// init both values read as null.
		url += "?version=" + appVersion + "&";
		url += "channel=" + channel;

		return url;
	}
	
	public final void uploadCrashFiles()
	{
		File upLoadFilePath = new File(this.crashDir);
		File[] crashFiles = upLoadFilePath.listFiles();
		if( crashFiles != null){
			String crf = null;
			for (int j = 0; j < crashFiles.length; j++) {
				// Takes the first plain file, in listFiles order, whose trimmed lower-case name
				// ends in .dmp or .cr. For a.txt, crash_1.cr, b.dmp it stops at crash_1.cr, so
				// only one file is queued per call.
				if(crashFiles[j].isDirectory())
					continue;
				crf = crashFiles[j].getName();
				if (crf.trim().toLowerCase().endsWith(".dmp")
						|| crf.trim().toLowerCase().endsWith(".cr")) {

					break;
				}
				// The reset keeps crf null when no file matches, so no upload starts.
				crf = null;
			}

			if (crf != null) {
				pendingCrashFile = crashDir + "/" + crf;
				(new CrashUploadThread(this)).start();
			}
		}
	}
}
