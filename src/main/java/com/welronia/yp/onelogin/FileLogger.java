/*
 * Mirrors each log message to Logcat under one tag and appends it to a daily text file in the
 * app's external files directory, but only while QPOneLogin.logEnabled is set. Error messages get
 * an "error " prefix in the file, and every file line ends with a timestamp.
 */
package com.welronia.yp.onelogin;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger {

    /**
     * The enabled flag is read on every call, so switching it takes effect for the next message
     * without any restart.
     */
    public static void logInfo(String message){
        if(QPOneLogin.logEnabled) {
            Log.d("welronia_log", message);
            writeLogFile(message);
        }
    }

    public static void logError(String error){
        if(QPOneLogin.logEnabled) {
            Log.e("welronia_log", error);
            writeLogFile("error " + error);
        }
    }

    /**
     * Synchronized so that calls from several worker threads append whole lines one after another
     * instead of interleaving. It returns without writing when external storage gives no
     * directory, and any other failure is swallowed so that logging never throws into the caller.
     */
    private static synchronized void writeLogFile(String message){
        File rootDir =  QPOneLogin.getInstance().appContext.getExternalFilesDir("welronia_log");
        if(rootDir == null)
            return;
        try {
            // The file is named after the current day in yyyy-MM-dd form plus ".txt", so a new
            // file starts each calendar day.
            File file = new File(rootDir.getAbsolutePath(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
            if(!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            BufferedWriter bw = null;
            try {
                // The stream is opened in append mode, so lines already written that day are kept.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                bw.write(message + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
        }
    }
}
