/*
 * Downloads one URL into a named file on a worker thread, reporting progress, completion and
 * failure as Messages to the handler of the DownloadService that created it. run calls
 * downloadFile, which streams the response into external storage when it is mounted, or into the
 * app's internal files directory otherwise, and posts percent updates as it goes. Finished .apk
 * files open the package installer and .ttf or .ttc files trigger a local font broadcast. Back in
 * run, a completion message follows when the byte count reached the reported length. The context
 * must be the DownloadService, since every message goes through its handler.
 */
package fm.huisheng.hsnewapp.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadThread extends Thread {

    private Context ctx;
    private String strUrl;
    /**
     * Progress counter that throttles updates: it rises by one per message sent, never by the full
     * jump in percent.
     */
    private int count = 0;
    private int noticficationId;
    /**
     * Set from the response's content length once the connection is open; run compares the
     * downloaded size against it.
     */
    private int totalSize = 0;
    private String filename;

    public DownloadThread(Context context, String _strUrl, int nid,
            String _filename) {
        strUrl = _strUrl;
        ctx = context;
        noticficationId = nid;
        filename = _filename;
    }

    /**
     * Returns everything after the last slash, so a URL ending in /fonts/a.ttf gives a.ttf; the
     * result is only logged, because the saved name comes from the constructor.
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    @Override
    public void run() {
        super.run();
        Log.i("state", getState().name());
        long completeSize = downloadFile();
        if (completeSize >= totalSize) {
            sendMsg(1, 0);
        }
    }

    public long downloadFile() {
        long size = 0;
        URL url = null;
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        InputStream input = null;
        try {
            url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setFollowRedirects(true);
            input = conn.getInputStream();
            String filepath;
            File file = null;
            // 保存到sd卡指定文件夹
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                String externalpath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/sample-app";
                File f = new File(externalpath);
                if (!f.exists()) {
                    // mkdir creates only this last folder level; the external storage root it sits
                    // in already exists.
                    f.mkdir();
                }
                filepath = externalpath + "/" + filename;

            } else {
                // The internal fallback takes its directory from the application singleton rather
                // than from ctx.
                filepath = HSApplication.getInstance().getFilesDir()
                        .getAbsolutePath() + "/" + filename;
            }

            file = new File(filepath);
            Log.i("strurl", getFileName(strUrl));
            out = new FileOutputStream(file);
            totalSize = conn.getContentLength();
            byte[] buffer = new byte[1024 * 4];
            int length = 0;
            while ((length = input.read(buffer)) > 0) {
                size += length;
                out.write(buffer, 0, length);
                // A message goes out on the first chunk and afterwards whenever the percent
                // exceeds count. With 10000 bytes and 4096-byte reads, the first chunk sends 40
                // (count 1), the second sends 81 (count 2) and the third sends 100 (count 3).
                if (count == 0 || (int) (size * 100 / totalSize) > count) {
                    count++;
                    Log.i("progress", size + "--" + totalSize);
                    int percent = (int) (size * 100 / totalSize);
                    sendMsg(0, percent);
                }
            }
            // The suffix checks use the filename given to the constructor, so whether a download
            // is installed or announced depends only on that name, not on the content type.
            if (filename.endsWith(".apk")) {
                installApk(file);
            }
            if (filename.endsWith(".ttf") || filename.endsWith(".ttc")) {
                notifyFontChange();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Both failure paths send what=2 and still return the bytes counted so far to run.
            sendMsg(2, 0);
        } catch (IOException e) {
            sendMsg(2, 0);
        } finally {

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        return size;
    }

    /**
     * 安装apk
     */
    private void installApk(File f) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f),
                "application/vnd.android.package-archive");
        // Needed because the context is a service, and starting an activity from outside an
        // Activity requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);

    }

    /**
     * 通知字体更改
     */
    private void notifyFontChange() {
        Intent intent = new Intent();
        intent.setAction("fm.huisheng.hsnewapp.action.DOWNLOADED_FONT");

        // 发送 Local Boardcast
        LocalBroadcastManager.getInstance(AppContext.getContext())
                .sendBroadcast(intent);
    }

    // what =0 进度
    // what =1 下载完成
    // what =2 下载失败
    private void sendMsg(int what, int progress) {

        // arg1 carries the id given to the constructor and arg2 the percent, which is 0 for
        // completion and failure.
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = noticficationId;
        msg.arg2 = progress;
        ((DownloadService) ctx).handler.sendMessage(msg);
    }

}
