/*
 * Static helpers for the app's UI and data handling: toasts, parsing server JSON into W and N
 * objects, turning an image-picking result into a temporary image file URI set as the activity
 * result, relative-time and distance labels, Java serialization to and from strings, file copying,
 * and bitmap cropping, watermarking and view snapshots. The class holds no state of its own.
 * getTempXSImageDir and getTempXSImageFile share the Pictures/xiaosheng location, and
 * shareOnResult both reads from that file and copies into it. Times are Unix seconds from time(),
 * and distances are meters from gps2m.
 */
package fm.huisheng.hsnewapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.MessageActivity;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.data.MessageEntity;
import fm.huisheng.hsnewapp.data.N;
import fm.huisheng.hsnewapp.data.W;

import it.sauronsoftware.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HSHelper {

    /**
     * Earth radius in meters; it scales the angle from gps2m, so every distance here is in meters.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Uses the application context, so no Activity is needed, but the caller must already be on a
     * thread that can show a Toast.
     */
    public static void t(String word) {
        Toast.makeText(HSApplication.getInstance().getApplicationContext(), word, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the Toast to the activity's UI thread, so this overload can be called from background
     * threads such as network callbacks.
     */
    public static void t(final String word, final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, word, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the server's "error" string; a null object or a missing or non-string "error" key both
     * fall back to the same fixed message.
     */
    public static void jsonT(JSONObject json) {
        String word;
        try {
            if(json!=null){
                word = json.getString("error");
            }else{
                word="请求服务器信息时出现错误";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            word = "请求服务器信息时出现错误";
        }
        t(word);
    }

    /**
     * Every key up to hs_created_time is required: if any is missing or has the wrong type, the
     * whole result is null rather than a partly filled W. Only category_id, category_name and
     * source_url are optional and are set only when present.
     */
    public static W convertToW(JSONObject j) {
        W w = new W();
        try {
            w.setLikeit(j.getInt("likeit"));
            w.setCommentCount(j.getInt("comment_count"));
            w.setTs(j.getInt("created_timestamp"));
            w.setUrl(j.getString("whisper_url"));
            w.setNickname(j.getString("nickname"));
            w.setLocationStr(j.getString("location_str"));
            w.setId(j.getInt("id"));
            w.setMid(j.getString("mid"));
            w.setDid(j.getString("did"));
            w.setLat(j.getDouble("lat"));
            w.setLng(j.getDouble("lng"));
            w.setContent(j.getString("content"));
            w.setCommentToId(j.getInt("comment_to_id"));
            w.setHsCreatedTime(j.getString("hs_created_time"));
            if(j.has("category_id")){
                w.setCategory_id(j.getInt("category_id"));
            }
            if(j.has("category_name")){
                w.setCategory_name(j.getString("category_name"));
            }
            if(j.has("source_url")){
                w.setSourceUrl(j.getString("source_url"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            w = null;
        }
        return w;
    }

    public static String getThumb(String url) {
        return getThumb(url, 320, 320);
    }

    public static String getThumb(String url, int w, int h) {
        // Appends a fixed query suffix to the URL as given, so it assumes the URL has no query
        // string of its own.
        return url + "?imageView/1/w/" + w + "/h/" + h;
    }

    /**
     * Form-encodes as UTF-8, so a space becomes "+". Null is returned only if the encoding is
     * reported as unsupported.
     */
    public static String urlencode(String word) {
        String s = null;
        try {
            s = URLEncoder.encode(word, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * w must not be null: its URL is read directly and only JSONException is caught. A missing
     * count, type or timestamp key makes the whole result null.
     */
    public static N convertToN(JSONObject nJson, W w) {
        N n = new N();
        try {
            n.totalCount = nJson.getInt("user_count");
            n.unreadCount = nJson.getInt("unread_count");
            n.activityType = nJson.getInt("activity_type");
            n.url = w.getUrl();
            n.createdTimeTs = nJson.getLong("created_timestamp");
            n.w = w;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("v", "parse n data error");
            n = null;
        }
        return n;
    }

    /**
     * Same as the full overload with topic_id -1.
     */
    public static void shareOnResult(int requestCode, int resultCode, Intent data, Activity activity, W w, String filePath) {
        shareOnResult(requestCode, resultCode, data, activity, w, filePath, -1);
    }

    /**
     * Handles only RESULT_OK and failure codes; a cancelled result does nothing. On success, the
     * picked or captured image file is resolved, and its URI (or the URI of the temp copy) becomes
     * this activity's RESULT_OK data.
     */
    public static void shareOnResult(int requestCode, int resultCode, Intent data, Activity activity, W w, String filePath, int topic_id) {
        if (resultCode == Activity.RESULT_OK) {
            File file = null;
            Uri uri = null;
            // For request 222 the image is expected in the shared temp file from
            // getTempXSImageFile; filePath is only logged.
            if (requestCode == 222) {
                Log.v("W", "Image Cap " + filePath);
                file = getTempXSImageFile(AppContext.getContext());
                uri = Uri.fromFile(file);
            } else if (requestCode == 333) {
                // For request 333 the returned content URI is resolved to a file path through the
                // media DATA column; a null cursor, a missing file or any exception shows a Toast
                // and returns without setting a result.
                Uri sourceUri = data.getData();
                try {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = activity.getContentResolver().query(sourceUri, projection, null, null, null);
                    if (cursor == null) {
                        Toast.makeText(activity.getApplicationContext(), "获取文件出错", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int colunm_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(colunm_index);
                    Log.v("devlog", "file path is " + path);
                    file = new File(path);
                    if (file.exists()) {
                        uri = Uri.fromFile(file);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), "获取文件出错", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), "获取文件出错", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

            }
            // Reached with file still null for any other request code, which falls through to the
            // "file missing" Toast.
            if (file != null && file.exists()) {
                // 注意要取一个tmp的image，方便我们后续存储图片
                Log.v("W", "Opening create intent");
                Intent intent = new Intent(activity, CreateActivity.class);

                intent.setData(uri);
                intent.putExtra("topic_id", topic_id);

				/*
				 * then we need to copy image to a tmp dir
				 */
                if (w!=null) {
                    File targetFile = getTempXSImageFile(activity
                            .getApplicationContext());
                    // Copies only when the source is not already the temp file, so a 222 result,
                    // which already lives there, is not copied onto itself.
                    if (!uri.getPath().equals(targetFile.getPath())) {
                        copyFile(uri.getPath(), targetFile.getPath());
                        uri = Uri.fromFile(targetFile);
                    }

					/*
					 * we can override the result and set the data to tmp file
					 */
                    Intent backIntent = new Intent();
                    backIntent.setData(uri);
                    activity.setResult(Activity.RESULT_OK, backIntent);
                } else {
                    Intent backIntent = new Intent();
                    backIntent.setData(uri);
                    activity.setResult(Activity.RESULT_OK, backIntent);
                }
            } else {
                Toast.makeText(activity.getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            // Any result code other than OK or CANCELED shows an error dialog instead of a Toast.
            new AlertDialog.Builder(activity).setTitle("出现错误")
                    .setMessage("我们在获取图片的时候出现了奇怪的错误，导致无法获取正确的图片地址，"
                            + "请重新尝试，如果持续遇到问题，请发邮件给我们，谢谢")
                    .create().show();
        }
    }

    public static float dp2px(int dp) {
        float scale = HSApplication.getInstance().getResources()
                .getDisplayMetrics().density;
        // Adds 0.5 so that a later int cast rounds, e.g. 10 dp at density 2.0 gives 20.5, which
        // truncates to 20. The float itself is not rounded.
        return (dp * scale + 0.5f);
    }

    /**
     * ts is in Unix seconds, like time(). Example: a post 5400 s old goes past the minute branch
     * and gives 5400/3600 = 1 hour; 40 days gives 1 month, since months are counted as 30 days;
     * anything beyond 360 days is a fixed "over a year" label.
     */
    public static String timeAgo(long ts) {
        long diff = (time() - ts);
        String s;
        if (diff < 3600) {
            // minute
            int j = (int) Math.max(diff / 60, 1);
            s = j + "分钟前";
        } else if (diff <= 86400) {
            // hour
            int i = (int) (diff / 3600);
            s = i + "小时前";
        } else if (diff <= 2592000) {
            // day
            int i = (int) (diff / 86400);
            s = i + "天前";
        } else if (diff <= 31104000) {
            // month (30 days)
            int i = (int) (diff / (86400 * 30));
            s = i + "个月前";

        } else {
            s = "1年以上";
        }
        return s;
    }

    /**
     * Builds an empty outgoing message addressed to the whisper's author (its did), stamped with
     * the current time in seconds cast to int.
     */
    public static MessageEntity cForW(MessageActivity messageActivity,
                                      W w) {
        MessageEntity c = new MessageEntity();
        c.setNickname(w.getNickname());
        c.setMessage("");
        c.setToDid(w.getDid());
        c.setTs((int) time());
        c.setWhisperId((long) w.getId());
        c.setWhisperUrl(w.getUrl());
        return c;
    }

    /**
     * Haversine formula: converts degrees to radians, takes the central angle between the two
     * points, and multiplies it by EARTH_RADIUS to get meters.
     */
    public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000;
        return s;
    }

    /**
     * Buckets the gps2m distance into a label, e.g. 3200 m falls in the 1000–5000 bucket.
     * Distances of 50000 m or more give an empty string, so callers must handle "".
     */
    public static String gps2distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        double m = gps2m(lat_a, lng_a, lat_b, lng_b);
        if (m < 1000) {
            return "1公里内";
        } else if (m >= 1000 && m < 5000) {
            return "5公里内";
        } else if (m >= 5000 && m < 10000) {
            return "10公里内";
        } else if (m >= 10000 && m < 20000) {
            return "20公里内";
        } else if (m >= 20000 && m < 30000) {
            return "30公里内";
        } else if (m >= 30000 && m < 40000) {
            return "40公里内";
        } else if (m >= 40000 && m < 50000) {
            return "50公里内";
        } else {
            return "";
        }
    }

    /**
     * Unix time in whole seconds; timeAgo and cForW rely on this unit.
     */
    public static long time() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Inverse of toString(Serializable). ISO-8859-1 maps each char back to exactly one byte, so
     * only strings produced by that method round-trip into the original object stream.
     */
    public static Object fromString(String s) throws IOException, ClassNotFoundException {
        byte[] data = s.getBytes("ISO-8859-1");
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    /**
     * Java-serializes the object and maps each byte to one char with ISO-8859-1, a lossless
     * byte-to-char mapping that fromString reverses.
     */
    public static String toString(Serializable o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        oos.close();
        return new String(baos.toByteArray(), "ISO-8859-1");
    }

    /**
     * Base64 of the UTF-8 bytes with "+" and "/" swapped for "-" and "_" to give the URL-safe
     * alphabet; "=" padding is kept, and null input gives null.
     */
    public static String qiniuSafeEncode(String source) {
        if (source == null) {
            return null;
        } else {
            String result = Base64.encode(source, "UTF-8");
            result = result.replaceAll("\\+", "-");
            result = result.replaceAll("\\/", "_");
            return result;
        }
    }

    /**
     * Puts the separator only between elements, e.g. ("," , [a, b, c]) gives "a,b,c"; an empty
     * list gives "".
     */
    public static String join(String join, List<String> tags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tags.size(); i++) {
            if (i == tags.size() - 1) {
                sb.append(tags.get(i));
            } else {
                sb.append(tags.get(i)).append(join);
            }
        }
        return new String(sb);
    }

    /**
     * Does nothing if the source is missing, and overwrites newPath if it exists. Errors are
     * printed, never thrown, so the caller cannot tell whether the copy succeeded.
     */
    public static void copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream output = null;
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                // 文件存在时
                inStream = new FileInputStream(oldPath); // 读入原文件
                output = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; // 字节数 文件大小
                    System.out.println(bytesum);
                    output.write(buffer, 0, byteread);
                }
                inStream.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cuts the largest centered square, e.g. 400x300 gives a 300x300 square starting at x = 50, y
     * = 0.
     */
    public static Bitmap imageCrop(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int wh = w > h ? h : w;// 裁切后所取的正方形区域边长
        int retX = w > h ? (w - h) / 2 : 0;
        int retY = w > h ? 0 : (h - w) / 2;
        return Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of src, with src drawn at the origin and the
     * watermark centered over it. A null src gives null, but the watermark must be non-null.
     */
    public static Bitmap mergeBitmap(Bitmap src, Bitmap watermark) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int ww = watermark.getWidth();
        int wh = watermark.getHeight();
        // create the new blank bitmap
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        // draw src into
        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
        // draw watermark into
        cv.drawBitmap(watermark, (w - ww) / 2, (h - wh) / 2, null);// 在src的中央画入水印
        // save all clip
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        cv.restore();
        return newb;
    }

    /**
     * Calling getTempXSImageDir first creates Pictures/xiaosheng if needed. If that folder exists,
     * the fixed path xiaosheng-tmp.jpg inside it is returned without creating the file. Otherwise
     * a new temp file is created in the cache dir, and if that fails, xs_tmp.jpg in the app's
     * files dir is used.
     */
    public static File getTempXSImageFile(Context context) {
        File tempDir = getTempXSImageDir();
        File tmpFile = new File(new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "xiaosheng"), "xiaosheng" + "-tmp.jpg");
        if (!tempDir.isDirectory()) {
            File outputDir = context.getCacheDir();
            try {
                tmpFile = File.createTempFile("xs_", "jpg", outputDir);
            } catch (IOException e) {
                e.printStackTrace();
                tmpFile = context.getFileStreamPath("xs_tmp.jpg");
            }

        }
        return tmpFile;
    }

    /**
     * Creates Pictures/xiaosheng and any missing parents when it is not already a directory; a
     * failed mkdirs is ignored, and getTempXSImageFile then falls back to internal storage.
     */
    public static File getTempXSImageDir() {
        File tmpFile = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "xiaosheng");
        if (!tmpFile.isDirectory()) {
            tmpFile.mkdirs();
        }
        return tmpFile;
    }

    /**
     * 转换 View 成为一个 Bitmap
     */
    public static Bitmap convertViewToBitmap(View view) {
        // Measures with UNSPECIFIED specs, so the view takes its natural size, then lays it out at
        // the origin. This lets views that were never attached to a window be drawn. The returned
        // bitmap is the view's own drawing cache.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.buildDrawingCache();
        return view.getDrawingCache();
    }
}
