/*
 * Downloads a URL into a named file under FileStorage.APP_IMG_DIR and then calls the callback's
 * downloadComplete. The directory is created on the caller's thread. The connection, the file
 * writing and the callback all run on a ThreadWorker thread, so the callback does not run on the
 * caller's thread.
 */
package com.talbeno.daniujia.utils;

import android.app.Activity;

import com.talbeno.daniujia.FileStorage;
import com.talbeno.daniujia.activity.ChatActivity;
import com.renvator.voicechat.tools.ThreadWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QiniuDownloadUtil {


    public static void download(Activity activity, String savePath, final String path, final ChatActivity.DownloadCallback callback){
        File imageDir = new File(FileStorage.APP_IMG_DIR);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        final File photoFile = new File(imageDir, savePath);
        ThreadWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // A read that stalls for 4 s or a connect that takes over 5 s throws, and the
                    // catch below only prints the error.
                    conn.setReadTimeout(4000);
                    conn.setConnectTimeout(5000);
                    // Only an HTTP 200 response writes the file and fires the callback. Any other
                    // code, or any exception, ends the task without calling the callback.
                    if (conn.getResponseCode() == 200) {
                        System.out.println(conn.getContentLength());
                        InputStream is = conn.getInputStream();
                        FileOutputStream fos = new FileOutputStream(photoFile);
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        // Copies in 1024-byte chunks until read returns −1 at the end of the
                        // stream.
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                        callback.downloadComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
