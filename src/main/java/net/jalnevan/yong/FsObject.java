/*
 * Exposes file operations to JavaScript running in a WebView, each confined to the /sdcard/yong
 * tree. Every method except basename first passes its argument through resolve, which joins it to
 * the base and checks that its canonical form stays inside. A rejected path makes the method do
 * nothing or return null or -1 instead of throwing. File contents cross the bridge as Base64 text,
 * and directory trees cross it as a JSON string built by readdir_r.
 */
package net.jalnevan.yong;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FsObject {
    /**
     * Root that every JavaScript-supplied path is joined to and confined within.
     */
    private String base = "/sdcard/yong";
    
    FsObject() {}

    /**
     * Canonicalizes both the base and the joined path, then accepts the path only if it is the
     * base itself or lies beneath it; for example "../x" canonicalizes to /sdcard/x and yields
     * null. The separator appended to root stops a sibling such as /sdcard/yongx from passing the
     * prefix test. The joined path is returned, not the canonical one. A canonicalization
     * IOException also yields null.
     */
    private String resolve(final String arg) {
        String path = Utils.pathJoin(base, arg);
        try {
            String root = new File(base).getCanonicalPath();
            String full = new File(path).getCanonicalPath();
            if(full.equals(root) || full.startsWith(root + File.separator)) {
                return path;
            }
        } catch (IOException e) {
        }
        return null;
    }

    @android.webkit.JavascriptInterface
    public String basename(final String arg) {
        // Takes the text after the last "/" without touching the filesystem; split drops trailing
        // empty strings, so "a/b/" gives "b".
        String args[] = arg.split("/");
        return args[args.length - 1];
    }
    
    @android.webkit.JavascriptInterface
    public void unlink(final String arg) {
        String path = resolve(arg);
        if(path == null) {
            return;
        }

        File file = new File(path);
        if(file.exists()) {
            // Deletes recursively, so a directory is removed along with its whole subtree.
            Utils.deleteDir(file);
        }
    }

    @android.webkit.JavascriptInterface
    public void clear(final String arg) {
        String path = resolve(arg);
        if(path == null) {
            return;
        }

        File file = new File(path);
        if(file.exists()) {
            // Unlike unlink, this keeps the directory itself and removes only what is inside it.
            Utils.clearDir(file);
        }
    }
    
    @android.webkit.JavascriptInterface
    public void mkdir(final String arg) {
        String path = resolve(arg);
        if(path == null) {
            return;
        }

        File file = new File(path);
        if(file.exists()) {
            return;
        }
        // File.mkdir creates only the last level, so a missing parent makes this a silent no-op.
        file.mkdir();
    }

    @android.webkit.JavascriptInterface
    public long getSize(final String arg) {
        String path = resolve(arg);
        if(path == null) {
            // -1 here matches what Utils.GetFileSize returns for a missing file.
            return -1;
        }
        return Utils.GetFileSize(path);
    }

    @android.webkit.JavascriptInterface
    public String getMD5(final String arg) {
        String path = resolve(arg);
        if(path == null) {
            return null;
        }
        return Utils.GetFileMD5(path);
    }

    @android.webkit.JavascriptInterface
    public void _writeFile(final String name ,final String content) {
        if(name == null || content == null) {
            return;
        }
        String path = resolve(name);
        if(path == null) {
            return;
        }
        // content is Base64 text; it is decoded to raw bytes and overwrites any existing file.
        Utils.writeFileBase64(path ,content);
    }
    
    @android.webkit.JavascriptInterface
    public String _readFile(final String arg) {
        String path = resolve(arg);
        if(path == null) {
            return null;
        }
        return Utils.readFileBase64(path);
    }

    /**
     * Adds one {name} object per entry to arr, with a "children" array for directories that is
     * filled by recursion. Names starting with '.' are skipped, along with everything beneath
     * them. A JSONException stops the listing at that point without an error.
     */
    private void readdir_r(File dir,JSONArray arr){
        String files[] = dir.list();
        try {
            for(int i = 0; i < files.length; ++i) {
                String name = files[i];
                if(name.charAt(0) == '.') {
                    continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("name", name);
                File f = new File(dir, name);
                if(f.isDirectory() == true){
                    JSONArray children = new JSONArray();
                    obj.put("children" ,children);
                    readdir_r(f,children);
                }
                arr.put(obj);
            }
        } catch (JSONException e) {
        }
    }

    @android.webkit.JavascriptInterface
    public String _readdir(final String arg) {
        String path = resolve(arg);
        if(path == null) {
            return null;
        }
        File dir = new  File(path);
        // Returns null for a missing path and also for a plain file.
        if(!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        JSONArray arr = new JSONArray();
        readdir_r(dir,arr);
        return arr.toString();
    }
}
