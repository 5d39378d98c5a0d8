/*
 * Finds out whether a newer build of the running app is published, downloads its APK into the
 * public Downloads folder, and accepts the file only if its MD5 matches the published value and
 * its signatures equal those of the installed package. One shared instance carries state between
 * calls. checkForUpdates fills in the package name, remote MD5 and download URL. download reads
 * them, so it needs a prior checkForUpdates that returned true. start opens UpdateActivity with
 * the context most recently given to getInstance.
 */
package cn.mellafen.qcqlr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class Updater {

    private static Updater instance = null;
    private static String TAG = "Updater";
    private static String UPDATE_BASE_URL = "http://updates.example/static/update/";
    private String _package_name = null;
    private String _update_version_url = null;
    /**
     * Placeholder only: checkForUpdates overwrites it with the installed versionCode before any
     * comparison reads it.
     */
    private int _local_version_code = Integer.MAX_VALUE;
    private String _download_url = null;
    private String _remote_md5 = null;
    private String _local_filepath = null;
    private Context _context = null;

    /**
     * 进度回调函数接口
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    private Updater() {
    }

    public static Updater getInstance(Context activity) {
        if (instance == null) instance = new Updater();
        // Each call rebinds the shared instance to the caller's context, so start and the
        // PackageManager lookups use the latest one.
        if (instance._context != activity) instance._context = activity;
        return instance;
    }

    /**
     * 启动Update引导程序界面
     */
    public void start() {
        Intent intent = new Intent(_context, UpdateActivity.class);
        _context.startActivity(intent);
    }

    /**
     * 下载APK并校验MD5码。
     * @param listener 回调函数
     * @return 下载到本地的文件绝对路径---校验通过; null---校验失败;
     */
    public String download(ProgressListener listener)
    {
        // The streams and the connection are declared outside the try so the finally block can
        // close whatever was opened, whichever step failed.
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try
        {
            URL url = new URL(_download_url);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Content-type", "application/octet-stream");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.connect();

            int status_code = conn.getResponseCode();
            Log.d(TAG, String.format("status code : %d", status_code));

            if (status_code != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // Returns -1 when the server sends no length, which turns off progress reporting
            // below.
            long content_len = conn.getContentLength();

            // The file is named after the package, so each run reuses the same path in Downloads.
            String path =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            File dir = new File(path);
            dir.mkdirs();
            File outputFile = new File(dir, String.format("%s.apk", _package_name));
            _local_filepath = outputFile.getAbsolutePath();

            Log.d(TAG, String.format("Write file %s.", outputFile.getAbsolutePath()));

            String tmp_md5 ;

            // A leftover file from an earlier run is reused only if it passes both checks. In that
            // case the listener gets 100 and nothing is downloaded, although the connection is
            // already open. A file that fails either check is deleted first.
            if (outputFile.exists()){
                tmp_md5 = md5sum( outputFile);
                Log.d(TAG, String.format("File %s exists, md5 = %s.", outputFile.getAbsoluteFile(), tmp_md5));
                // The comparison ignores case because md5sum always produces lowercase hex, while
                // the published value may be uppercase.
                if(tmp_md5.equalsIgnoreCase(_remote_md5) && isSignedAsInstalled(outputFile)) {
                    Log.d(TAG, String.format("md5 is valid,  install %s",outputFile.getAbsolutePath()));
                    listener.onProgress(100);
                    return _local_filepath;
                }else{
                    Log.d(TAG, String.format("md5 is invalid, delete %s",outputFile.getAbsolutePath()));
                    outputFile.delete();
                }
            }

            fos = new FileOutputStream(outputFile);

            is = conn.getInputStream();

            byte[] buffer = new byte[1024];
            int len = 0;
            long downloaded = 0;
            // A read returns -1 only at end of stream. Each chunk of up to 1024 bytes is written
            // as soon as it arrives.
            while((len = is.read(buffer)) != -1){
                fos.write(buffer, 0, len);
                downloaded += len;

                if (content_len > 0) {
                    // The float cast keeps the division from truncating. For example, 1024 of 2048
                    // bytes gives 0.5 × 100 = 50, where long division would give 0 until the end.
                    int progress = (int)((float)downloaded / content_len * 100);
                    listener.onProgress(progress);
                }
            }
            // Both streams are closed before hashing, so the hash covers every byte written. The
            // finally block closes them again.
            fos.close();
            is.close();

            tmp_md5 = md5sum( outputFile);
            // The file is hashed again after the download, so a truncated or altered body yields
            // null even when the HTTP status was OK.
            if(tmp_md5.equalsIgnoreCase(_remote_md5) && isSignedAsInstalled(outputFile)) {
                return _local_filepath;
            }else{
                Log.e(TAG, "File signature error.");
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        finally {
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 检查是否有新版本。
     * @return true 有新版本，否则没有。
     * @throws IOException网络异常
     */
    public boolean checkForUpdates() throws IOException {
        HttpURLConnection conn = null;
        try {

            Log.d(TAG, "checkForUpdates()");

            // Taken from the application context, so it names the installed app whatever context
            // was passed in.
            _package_name = _context.getApplicationContext().getPackageName();

            Log.d(TAG, String.format("package is %s", _package_name));

            _update_version_url = String.format("%s/%s/version.json", UPDATE_BASE_URL, _package_name);

            Log.d(TAG, String.format("update json url is %s", _update_version_url));

            // Throws NameNotFoundException if the package is missing. That exception is caught
            // below and yields false.
            _local_version_code = _context.getPackageManager().getPackageInfo(_package_name, 0).versionCode;

            Log.d(TAG, String.format("versionCode is %d", _local_version_code));
            // 设置网络访问参数
            URL url = new URL(_update_version_url);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.connect();

            // 判断是否可以正常访问
            int status_code = conn.getResponseCode();
            Log.d(TAG, String.format("status code : %d", status_code));

            if (status_code != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // 获取json文件内容
            String result = convertStreamToString(conn.getInputStream());
            // Released as soon as the body is read, because conn is reassigned to the HEAD request
            // further down.
            conn.disconnect();

            Log.d(TAG, String.format("version.json length is %d", result.length()));

            JSONObject jo = new JSONObject(result);
            // getString and getInt throw when a key is missing. So "package", "md5",
            // "version_name", "version_code" and, for a newer version, "url" must all be present,
            // or the result is false.
            String package_name = jo.getString("package");
            // This is stored before the package check, so download later compares against it.
            _remote_md5 = jo.getString("md5");

            Log.d(TAG, String.format("remote package name is %s", package_name));
            Log.d(TAG, String.format("remote version name is %s",jo.getString("version_name")));
            Log.d(TAG, String.format("remote md5 is %s", _remote_md5));

            // A file published for another package is rejected, even with a higher version code.
            if(!_package_name.equalsIgnoreCase(package_name)){
                Log.w(TAG, String.format("package not matched.[local:%s, remote:%s]",
                        _package_name, package_name));
                return false;
            }

            int remote_version_code = jo.getInt("version_code");

            // Only a strictly higher remote code counts. An equal code means no update.
            if(_local_version_code < remote_version_code){
                Log.w(TAG, String.format("There is newer version of app available. local version is %d, newer version is %s.",
                        _local_version_code, remote_version_code));

                _download_url = jo.getString("url");
                
                // A HEAD request confirms the download URL answers with 200 without fetching the
                // APK. The finally block disconnects this second connection.
                conn = (HttpURLConnection)new URL(_download_url).openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.connect();

                if(HttpURLConnection.HTTP_OK == conn.getResponseCode()){
                    return true;
                }else{
                    Log.e(TAG, String.format("request download url failed. [status:%s, url:%s]",
                            conn.getResponseCode(), _download_url));
                }
            }else{
                Log.w(TAG, String.format("There is no updates available.local version is %s.", _local_version_code));
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Network errors are rethrown so the caller can tell them apart from a plain "no
            // update". JSON and package lookup errors return false.
            if(e instanceof IOException) throw (IOException)e;
            return false;
        }
        finally{
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 读取json文件内容
     * @param is 输入流
     * @return json文本文档
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // Each line gets "\n" appended, so the result always ends with a newline unless the
            // body was empty.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error is passed on, so a partial body is never parsed as JSON.
            throw e;
        } finally {
            try {
                // The stream is closed here even on success, so callers must not reuse it.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private boolean isSignedAsInstalled(File apk) {
        try {
            PackageManager pm = _context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An archive that cannot be parsed, carries no signatures, or declares another package
            // name fails before the installed package is looked up.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || archive.packageName == null || !archive.packageName.equals(_package_name)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(_package_name, PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) return false;
            // Comparing the signatures as sets makes order and repeats irrelevant, but every
            // signer on one side must appear on the other.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // A missing installed package or an unreadable archive also counts as a mismatch.
            return false;
        }
    }

    private static String md5sum(File f) {

        InputStream inputStream = null;
        String output="";
        byte[] buffer = new byte[8192];
        int read=0;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(f);
            // The loop stops on 0 or -1, and each read adds exactly the bytes received to the
            // digest.
            while( (read = inputStream.read(buffer)) > 0) {
                digest.update(buffer,0,read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the number positive, so a digest whose top bit is set does not print
            // with a minus sign.
            BigInteger bigInt = new BigInteger(1, md5sum);
            output = bigInt.toString(16);
            // toString(16) drops leading zeros. A digest starting with byte 0x0a gives 31 hex
            // digits, and padding to width 32 then swapping spaces for '0' restores the leading
            // zero.
            output = String.format("%32s", output).replace(' ', '0');
        }catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }catch(IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        // On any error the initial empty string is returned instead of a hash.
        return output;
    }
}
