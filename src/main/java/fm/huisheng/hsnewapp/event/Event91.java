/*
 * Records and checks a one-time mark named by event91. save sets the mark in the default
 * SharedPreferences and writes a marker file, named ".sample_" plus event91, into each directory
 * under /mnt or /storage whose name contains "sdcard". check returns true if the preference or any
 * such marker file is present. checkAndSave calls check and, only when nothing is marked, starts
 * CheckEventTask, which posts the app's did and calls save when the reply's data.status is true.
 */
package fm.huisheng.hsnewapp.event;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event91 {
	/**
	 * This value is both the preference key and the suffix of the marker file name, so changing it
	 * loses earlier marks of both kinds.
	 */
	public static final String event91 = "EVENT91_201407";
	public static void save(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
		//1、生成文件
		//获取外部存储卡路径
		String mStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File mStorageFile = null;
		String mStorageFileRoot = null;
		List<String> sdCardDidFilePathList = new ArrayList<String>();
		// The preference is committed synchronously before any file work, so check sees the mark
		// even if every file write below fails.
		sp.edit().putString(event91, "1").commit();
		//获取外部存储卡跟目录,个别手机在/mnt目录下面
		if(mStoragePath.toLowerCase().startsWith("/mnt")){
			mStorageFile = new File("/mnt");
			mStorageFileRoot = "/mnt";
		}
		//个别手机在/storage目录下面
		else if(mStoragePath.toLowerCase().startsWith("/storage")){
			mStorageFile = new File("/storage");
			mStorageFileRoot = "/storage";
		}
		// The root cannot be listed when access is denied or on an I/O error.
		String[] names = mStorageFile != null ? mStorageFile.list() : null;
		if(names != null){
			for(String path:names){
				// The match on the entry name ignores case. For example, under /storage with
				// entries sdcard0 and emulated, only /storage/sdcard0/.sample_EVENT91_201407 is
				// targeted.
				if(path.toLowerCase().contains("sdcard")){
					sdCardDidFilePathList.add(mStorageFileRoot + File.separator +path+File.separator+".sample_" + event91);
				}
			}
		}
		for(String path:sdCardDidFilePathList){
			File didFile = new File(path);
			try {
				// A failure here is only logged. The PrintWriter below also creates the file, and
				// an existing file is simply overwritten.
				didFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			PrintWriter writer = null;
			try {
				// PrintWriter truncates the file and writes "1", though check only tests whether
				// the file exists.
				writer = new PrintWriter(didFile);
				writer.print("1");
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally{
				if(writer != null){
					writer.close();
				}
			}
		}
	}
	public static boolean check(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
		// Fast path: a stored "1" skips all file I/O.
		if(sp.getString(event91, "").equals("1")){
			return true;
		}
		File mStorageFile = null;
		String mStorageFileRoot = null;
		List<String> sdCardDidFilePathList = new ArrayList<String>();
		String mStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Uses the same root and name rules as save, so both methods build identical marker paths.
		if(mStoragePath.toLowerCase().startsWith("/mnt")){
			mStorageFile = new File("/mnt");
			mStorageFileRoot = "/mnt";
		}
		//个别手机在/storage目录下面
		else if(mStoragePath.toLowerCase().startsWith("/storage")){
			mStorageFile = new File("/storage");
			mStorageFileRoot = "/storage";
		}
		// The root cannot be listed when access is denied or on an I/O error.
		String[] names = mStorageFile != null ? mStorageFile.list() : null;
		if(names != null){
			for(String path:names){
				if(path.toLowerCase().contains("sdcard")){
					sdCardDidFilePathList.add(mStorageFileRoot + File.separator +path+File.separator+".sample_" + event91);
				}
			}
		}
		for(String path:sdCardDidFilePathList){
			File didFile = new File(path);
			// Existence alone counts; the file's contents are never read.
			if(didFile.exists()){
				return true;
			}
		}
		return false;
	}
	public static void checkAndSave(){
		MyLog.i("checkAndSave");
		// check runs on the calling thread and may list directories. The network request happens
		// only inside the background task.
		if(!check()){
			CheckEventTask task = new CheckEventTask();
			task.execute();
		}
	}
	public static class CheckEventTask extends AsyncTask<Void, Integer, Long >{

		@Override
		protected Long doInBackground(Void... arg0) {
			String url = "https://sample.example/api/activity91/get";
			Map<String, String> params = new HashMap<String, String>();
			HSApplication app = HSApplication.getInstance();
			// did is sent only when it is known; otherwise the post carries no parameters.
			if(app.getDid() != null){
				params.put("did", app.getDid());
			}
			JSONObject json = HSRequest.dopost(null, url, params);
			try {
				if(json != null){
					// A missing data object or status field throws JSONException, which is only
					// logged. The mark stays unset, so a later checkAndSave asks again.
					JSONObject dataJson = json.getJSONObject("data");
					if(dataJson != null && dataJson.getBoolean("status")){
						// save runs on the task's background thread, which keeps its file writes
						// off the UI thread.
						Event91.save();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The result and progress values are not used, and the callbacks below do nothing.
			return 0L;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Long result) {

		}
		
	}
}
