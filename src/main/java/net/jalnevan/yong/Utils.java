/*
 * Static helpers for the input method. They read streams and files into text, bytes or Base64, and
 * hash or size files. They run HTTP requests in one call, in begin/end steps, or on a worker
 * thread that posts its result to a Handler. They compare version stamps, copy the bundled assets
 * into /yong on external storage, discover skins, and read paths that point inside a zip archive.
 * Most failures are swallowed and reported as null, -1, false or an empty result rather than
 * thrown.
 */
package net.jalnevan.yong;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class Utils {
    /**
     * Substring matches count only past the first character, so "a.jpeg" and "a.png.txt" match but
     * ".png" alone does not.
     */
    public static boolean isBinaryImage(final String name) {
        return name.indexOf(".png") > 0 || name.indexOf(".jp") > 0 || name.indexOf(".gif") > 0;
    }
    
    /**
     * Callback for httpRunAsync: the worker thread stores the response with setResult and then
     * posts this object to getHandler(), so run executes on that handler's thread and reads
     * getResult() there.
     */
    public interface AsyncResult extends Runnable {
        Handler getHandler();
        void setResult(Object data);
        Object getResult();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes the whole buffer with the
     * charset called name. Both streams are closed whatever the outcome, so the caller must not
     * reuse is. A read error or an unknown charset (UnsupportedEncodingException is an
     * IOException) returns null.
     */
    public static String readText(InputStream is,final String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
        byte[] buf = new byte[4096];
        try {
            while(true) {
                int len = is.read(buf, 0, 4096);
                // 当没有数据读取时,就停止循环
                if (len <= 0) {
                    break;
                }
                // 将读取的输入流数据, 写入到输出流
                out.write(buf, 0, len);
            }
            return out.toString(name);
        } catch (IOException ex) {
            return null;
        } finally {
            try {
                out.close();
            } catch(IOException ex) {}
            try {
                is.close();
            } catch(IOException ex) {}
        }
    }

    public static String readText(InputStream is) {
        return readText(is,"UTF-8");
    }

    /**
     * Null comes either from a file that cannot be opened or from a read error inside readText.
     */
    public static String readFileText(final File file) {
        try {
            InputStream is = new FileInputStream(file);
            return readText(is);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    public static String readFileText(final String file) {
        try {
            InputStream is = new FileInputStream(new File(file));
            return readText(is);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    public static String readFileText(final File file,final String charset) {
        try {
            InputStream is = new FileInputStream(file);
            return readText(is,charset);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    public static byte[] readFileBytes(final File file) {
        try {
            InputStream is = new FileInputStream(file);
            return readBytes(is);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    public static byte[] readFileBytes(final String file) {
        try {
            InputStream is = new FileInputStream(new File(file));
            return readBytes(is);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * Standard Base64 without line breaks; a missing or unreadable file gives null.
     */
    public static String readFileBase64(final String file) {
        byte[] rdata = readFileBytes(file);
        if(rdata == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(rdata);
    }

    public static void writeFileBase64(final String file,final String data) {
        // Invalid Base64 throws IllegalArgumentException here, before any file is opened or
        // truncated.
        byte[] dec = Base64.getDecoder().decode(data);
        FileOutputStream out = null;
        try {
            // Opening truncates an existing file; a missing parent directory ends the call
            // silently.
            out = new FileOutputStream(new File(file));
        } catch (FileNotFoundException e1) {      
            return;
        }
        try (FileOutputStream fo = out) {
            fo.write(dec);
        } catch (IOException e) {} 
    }

    public static byte[] readAssetBytes(final String path,Context ctx) {
        try {
            InputStream is = ctx.getAssets().open(path);
            return readBytes(is);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * -1 lets callers tell a missing file apart from an empty one, whose length is 0.
     */
    public static long GetFileSize(final String path) {
        File file = new File(path);
        if(file.exists() == false) {
            return -1;
        }
        return file.length();
    }

    public static String GetFileMD5(final String path) {
        File file = new File(path);
        byte[] buf = new byte[8192];
        FileInputStream in = null;

        try{
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            int len;
            while((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            // Signum 1 reads the 16 digest bytes as an unsigned number, but toString(16) drops
            // leading zeros. A digest starting with byte 0x0a yields 31 hex digits, and
            // right-aligning to width 32 with spaces turned into '0' restores the full 32.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            String md5 = bigInt.toString(16);
            if(md5.length() != 32) {
                md5 = String.format("%32s", md5).replace(" ", "0");
            } 
            return md5;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        } finally {
            try{
                if (in != null) {
                    in.close();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static boolean isDarkMode(Context ctx) {
        // Masks uiMode down to its night bits so that other mode flags do not affect the
        // comparison.
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Builds the skin list with "默认" always first. Next come asset folders under www whose names
     * have no dot and that contain keyboard.html, each added once. Last come entries of the user's
     * android folder: .zip files, or directories holding keyboard.html. User entries are not
     * checked against asset names, so one name can appear twice.
     */
    public static String[] loadSkinList(Context ctx){

        final ArrayList<String> skins = new ArrayList<String>();
        skins.add("默认");

        if(ctx != null) {
            try {
                String names[] = ctx.getAssets().list("www");
                for(int i = 0 ;i < names.length; i++) {
                    if(!names[i].contains(".") && checkAssetFile("www/" + names[i] + "/keyboard.html", ctx)) {
                        if (-1 == skins.indexOf(names[i]))
                            skins.add(names[i]);
                    }
                }
            } catch(IOException e) {

            }
        }

        // The array returned by list is discarded; accept runs once per entry and adds matches to
        // skins as a side effect. If the folder does not exist, nothing is added.
        new File("/sdcard/yong/.yong/android/").list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir,name);
                if(f.isFile()) {
                    if(name.endsWith(".zip")) {
                        skins.add(name);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    File html = new File(f,"keyboard.html");
                    if(html.exists()) {
                        skins.add(name);
                        return true;
                    }
                }
                return false;
            }
        });
        return skins.toArray(new String[skins.size()]);
    }
    
    /**
     * Same chunked loop as readText, returning raw bytes; both streams are always closed and a
     * read error yields null.
     */
    public static byte[] readBytes(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
        byte[] buf = new byte[4096];
        try {
            while(true) {
                int len = is.read(buf, 0, 4096);
                // 当没有数据读取时,就停止循环
                if (len <= 0) {
                    break;
                }
                // 将读取的输入流数据, 写入到输出流
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        } finally {
            try {
                out.close();
            } catch(IOException ex) {}
            try {
                is.close();
            } catch(IOException ex) {}
        }
    }

    /**
     * Prepares a connection without sending anything; a timeout of 0 or less becomes 5000 ms, used
     * for both connect and read. For POST it declares a fixed body length (0 when data is null),
     * so the same data must later reach httpRunSessionEnd, because the bytes written must match
     * that length. A malformed URL or setup failure returns null.
     */
    public static HttpURLConnection httpRunSessionBegin(final String type, final String url, byte[] data, int timeout) {
        HttpURLConnection conn = null;
        if(timeout <= 0)
            timeout = 5000;
        try {
            URL u = new URL(url);
            log(u.toString());
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod(type); 
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "close");
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);

            if(type.equals("POST")){
                conn.setFixedLengthStreamingMode(data!=null ? data.length : 0);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
            }

            return conn;
        } catch(Exception e) { 
            e.printStackTrace();
            if(conn != null) {
                conn.disconnect();
            }

            return null;
        }
    }
    
    /**
     * Writes the POST body, then reads the response only for status 200, unwrapping gzip when
     * Content-Encoding names it. Any other status or an exception returns null. The finally block
     * always disconnects, so conn cannot be used after this call.
     */
    public static byte[] httpRunSessionEnd(HttpURLConnection conn,String type,byte[] data) {
        try {
            byte[] res = null;

            safe : try {
                if(type.equals("POST")) {
                    OutputStream os = conn.getOutputStream(); 
                    if(data != null)
                        os.write(data); 
                    os.flush(); 
                }
                int code = conn.getResponseCode();
                if(code != HttpURLConnection.HTTP_OK) {
                    // Leaving the labelled block keeps res null, so a non-200 reply returns null.
                    break safe;
                }
                InputStream is = conn.getInputStream();
                String cenc = conn.getContentEncoding();
                if(cenc != null && cenc.contains("gzip")) {
                    is = new GZIPInputStream(is);
                }
                res = Utils.readBytes(is);
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
            return res;
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Does the work of httpRunSessionBegin and httpRunSessionEnd in one call; any exception or
     * non-200 status leaves res null.
     */
    private static byte[] httpRun(final String type, final String url, byte[] data, int timeout) {
        HttpURLConnection conn = null;

        byte[] res = null;

        if(timeout <= 0)
            timeout = 5000;
        safe : try {
            URL u = new URL(url);
            log(u.toString());
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod(type); 
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "close");
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);

            if(type.equals("POST")){
                conn.setFixedLengthStreamingMode(data!=null ? data.length : 0);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream os = conn.getOutputStream(); 
                if(data!=null)
                    os.write(data); 
                os.flush(); 
            }
            int code = conn.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                break safe;
            }
            InputStream is = conn.getInputStream();
            String cenc = conn.getContentEncoding();
            if(cenc != null && cenc.contains("gzip")) {
                is = new GZIPInputStream(is);
            }
            res = Utils.readBytes(is);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        return res;
    }

    /**
     * Starts a new thread for each request, so the network call never blocks the caller.
     * cb.getHandler() must return a Handler, and cb's run must cope with a null result from a
     * failed request.
     */
    public static void httpRunAsync(final String type, final String url, byte[] data, int timeout, AsyncResult cb) {
        Thread t = new Thread() {
            public void run() {
                byte[] rst = httpRun(type, url, data, timeout);
                cb.setResult(rst);
                Handler h = cb.getHandler();
                h.post(cb);
            }
        };
        t.start();
    }

    public static void httpRunAsync(final String type, final String url, byte[] data, AsyncResult cb) {
        httpRunAsync(type, url, data, -1, cb);
    }

    public static void httpGetAsync(final String url, AsyncResult cb) {
        httpRunAsync("GET", url, null, -1, cb);
    }

    public static void log(final String msg) {
        Log.e("yong", msg);
    }

    /**
     * Version arrays are {tag, number}. This is true only when the bundled tag is non-empty and
     * differs from the installed one: {"a","3"} against {"","5"} gives true, and {"","3"} against
     * {"a","5"} gives false.
     */
    public static boolean isVersionNotSameIME(final String asset[] ,final String cur[]) {
        if(asset[0].length() > 0 && !asset[0].equals(cur[0])) {
            return true;
        }
        return false;
    }

    /**
     * A differing non-empty bundled tag always counts as newer, and an empty bundled tag never
     * beats a tagged install. Otherwise the trimmed numbers are compared, so "12\n" against "9"
     * gives 12 > 9, true. A field that does not parse gives false.
     */
    public static boolean isVersionNewer(final String asset[] ,final String cur[]) {
        if(asset[0].length() > 0 && !asset[0].equals(cur[0])) {
            return true;
        }
        if(asset[0].length() == 0 && cur[0].length() > 0) {
                return false;
        }
        try {
            int v0 = Integer.parseInt(asset[1].trim());
            int v1 = Integer.parseInt(cur[1].trim());
            return v0 > v1;
        } catch(NumberFormatException e) {}
        return false;
    }
    
    /**
     * Empties each directory depth-first before deleting it, since File.delete removes only empty
     * directories; failed deletes are ignored.
     */
    public static void deleteDir(final File dir){
        if(dir.isDirectory()){
            File[] files = dir.listFiles();
            for(File f : files){
                deleteDir(f);
            }
        }
        dir.delete();
    }

    /**
     * Deletes every child but keeps dir itself.
     */
    public static void clearDir(final File dir) {
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            for(File f : files) {
                deleteDir(f);
            }
        }
    }

    /**
     * version.txt holds "<tag> <number>": "abc 12" gives {"abc","12"}, a single token "7" gives
     * {"","7"}, and a missing file gives {"","0"}. A trailing newline stays in the last field
     * until isVersionNewer trims it.
     */
    public static String[] getCurrentVersion(String path) {
        String ver = Utils.readFileText(new File(path + "/version.txt"));
        if(ver == null) {
            return new String[]{"","0"};
        }
        String[] args = ver.split(" ");
        if(args.length == 1) {
           return new String[]{"",args[0]};
        }
        return args;
    }
    
   /**
    * Opens and immediately closes the asset, only to learn whether it exists.
    */
   public static boolean checkAssetFile(String filename ,Context ctx) {
       try{
           ctx.getAssets().open(filename).close();
       }catch(IOException e) {
           return false;
       }
       return true;
   }
    
    /**
     * Parses the bundled version.txt the same way getCurrentVersion parses the installed one, with
     * {"","0"} when it cannot be read.
     */
    public static String[] getAssetVersion(Context ctx) {
        InputStream is = null;
        try {
            is = ctx.getAssets().open("version.txt");
            String ver = Utils.readText(is);
            if(ver == null) {
                return new String[]{"","0"};
            }
            String[] args = ver.split(" ");
            if(args.length == 1) {
                return new String[]{"",args[0]};
            }
            return args;
        } catch(IOException e) {
            return new String[]{"","0"};
        } 
    }

    /**
     * Recursively copies the asset folder asset into dir. dir must end with "/" because child
     * paths are built by concatenation. At the top level a fixed set of names is skipped, among
     * them www, whose skins loadSkinList reads straight from the assets. An IOException skips only
     * the entry that caused it.
     */
    private static void CopyAssets(String asset,String dir,Context ctx) {
        String[] fileNames;
        try {
            fileNames = ctx.getAssets().list(asset);
        } catch(IOException e) {
            return;
        }
        // If this is a directory, we can't directly copy
        // it, so we have to either create it, or enumerate it
        File idir = new File(dir);
        if(!idir.exists()) {
            idir.mkdirs();
        }

        for(int i=0; i < fileNames.length; i++) {
            try {
                String filename = fileNames[i];
                if(asset.equals("")) {
                    if(filename.indexOf("locales") >= 0 )
                        continue;
                    if(filename.endsWith(".pak"))
                        continue;
                    if(filename.startsWith("snapshot"))
                        continue;
                    if(filename.equals("images"))
                        continue;
                    if(filename.equals("fonts"))
                        continue;
                    if(filename.equals("webkit"))
                        continue;
                    if(filename.equals("icudtl.dat"))
                        continue;
                    if(filename.equals("location"))
                        continue;
                    if(filename.equals("geoid_height_map"))
                        continue;
                    if(filename.equals("www"))
                        continue;
                }
                // Otherwise it must be a file
                if(filename.contains(".")) {
                    InputStream in;
                    File of = new File(idir, filename);

                    // Existing copies are removed first, so every copied file is replaced by the
                    // bundled version.
                    if(of.exists()) {
                        of.delete();
                    }
                    if(asset.length() != 0) {
                        in = ctx.getAssets().open(asset + "/" + filename);
                    } else {
                        in = ctx.getAssets().open(filename);
                    }

                    try (in; OutputStream out = new FileOutputStream(of)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    }
                } else {
                    if(asset.length() == 0) {
                        CopyAssets(filename , dir + filename + "/",ctx);
                    } else {
                        CopyAssets(asset + "/" + filename, dir + filename+"/",ctx);
                    }
                }
            } catch(IOException e) {
            }
        }
    }
    
    /**
     * Copies in 8 KB chunks and overwrites dst; any IOException, including a missing source,
     * returns false.
     */
    public static boolean copyFile(final String src,final String dst) {
        try {
            File src_file = new File(src);
            File dst_file = new File(dst);

            try (FileInputStream fi = new FileInputStream(src_file);//读入原文件
                 FileOutputStream  out = new  FileOutputStream(dst_file)) {
            byte[] buf = new byte[8192];
            int l = 0;
            while((l = fi.read(buf)) != -1) {
                out.write(buf,0,l);
            }
            }

            return true;
        }catch(IOException e) {
            return false;
        }
    }
    
    /**
     * Compares the bundled version with /yong/version.txt on external storage. A different
     * non-empty tag wipes the whole directory, and a missing directory or a higher bundled number
     * triggers a fresh copy of the assets. Returns true when data was installed, but false if
     * neither yong.ini nor .yong/yong.ini can be read afterwards. That case is taken as missing
     * storage access: a toast is shown and the app's settings page is opened.
     */
    public static boolean InitData(Context ctx) {
        String basedir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/yong";

        String[] asset_ver = getAssetVersion(ctx);
        String[] curr_ver = getCurrentVersion(basedir);
        File basedirFile = new File(basedir);
        boolean init = false;

        if(isVersionNotSameIME(asset_ver,curr_ver)) {
            deleteDir(basedirFile);
            // The directory is gone after the wipe, so the next check copies the assets again.
            curr_ver = new String[]{"","0"};
            init = true;
        }
        if(!basedirFile.exists() || isVersionNewer(asset_ver,curr_ver)) {
            CopyAssets("",basedir +"/",ctx);
            init = true;
        }
        if(readFileText(new File(basedir+"/yong.ini")) == null
                && readFileText(new File(basedir+"/.yong/yong.ini")) == null) {
            ShowTip("请授予存储访问权限" ,ctx);
            requestStoragePermission(ctx);
            init = false;
        }

        return init;
    }

    /**
     * Runs only when .yong does not exist yet: it creates that one directory level and seeds
     * .yong/yong.ini from the top-level yong.ini. If .yong already exists, nothing is copied even
     * when its yong.ini is missing.
     */
    public static void createUserFile() {
        String basedir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/yong";
        String ini = basedir + "/yong.ini";
        String dir = basedir + "/.yong";
        String user = basedir + "/.yong/yong.ini";
        File fdirectory = new File(dir);
        if(fdirectory.exists()) {
            return;
        }

        try {
            fdirectory.mkdir();
            File user_file = new File(user);
            if(!user_file.exists()) {
                copyFile(ini, user);
            }
        }catch(Exception e) {

        }
    }

    public static void ShowTip(String data,Context ctx) {
        Toast toast = Toast.makeText(ctx, data, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,0);
        toast.show();
    }
    
    public static void requestStoragePermission(Context ctx) {
        // Opens this app's system details page; FLAG_ACTIVITY_NEW_TASK is required when ctx is not
        // an Activity, such as an input service.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        ctx.startActivity(i);
    }
    
    /**
     * An empty base returns path, and an empty path returns base. A leading slash on path is not
     * doubled, so ("/sdcard/yong", "/a") and ("/sdcard/yong", "a") both give "/sdcard/yong/a".
     */
    static String pathJoin(final String base,final String path) {
        if(base == null || base.length() == 0) {
            return path;
        }
        if(path == null || path.length() == 0) {
            return base;
        }
        char c0 = path.charAt(0);
        if(c0 == '/') {
            return base + path;
        }
        return base + "/" +path;
    }
    
    static String pathJoin(final String base,final String path,final String file) {
        return pathJoin(pathJoin(base,path),file);
    }

    /**
     * A path containing ".zip/" is cut just after ".zip", and only that archive is tested:
     * "/s/skin.zip/keyboard.html" returns true whenever /s/skin.zip opens as a zip, whether or not
     * the entry exists.
     */
    static boolean fileExists(final String path) {
        int offset = path.indexOf(".zip/");
        if(offset == -1) {
            return new File(path).exists();
        } else {
            String file = path.substring(0 ,offset+4);
            ZipFile zipfile;
            try {
                zipfile = new ZipFile(file);
                zipfile.close();
                return true;
            } catch (IOException e) {
                Log.e("yong-zip",path);
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Expects ".zip/" in path: "/s/a.zip/img/x.png" opens archive "/s/a.zip" and reads entry
     * "img/x.png". A missing entry returns null. The entry is read fully before try-with-resources
     * closes the archive.
     */
    static byte[] readZipFileBytes(final String path) {
        int offset = path.indexOf(".zip/");
        String file = path.substring(0 ,offset+4);
        String entry = path.substring(offset+5);
        ZipEntry zentry;
        try (ZipFile zipfile = new ZipFile(file)) {
            zentry= zipfile.getEntry(entry);
            if(zentry == null) {
                Log.e("yong-zip1",entry);
                return null;
            }
            InputStream is = zipfile.getInputStream(zentry);
            return readBytes(is);
        } catch (IOException e) {
            Log.e("yong-zip",path);
            e.printStackTrace();
            return null;
        }
    }
}
