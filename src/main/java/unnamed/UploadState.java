/*
 * Keeps per-upload settings and a one-line hash stored in a file named hash, inside a dot
 * directory named after appDirName under the user's home. loadHash reads that file into hashValue,
 * and saveHash writes hashValue back. deleteHash removes the file and needs hashFile set by one of
 * the other two first. configure reads chunk_size in kilobytes, and setUrl records whether the URL
 * already has a query string.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class UploadState extends UploadConnection {

    public String appDirName;
    public String hashValue;
    public File hashFile;

    public int chunkSize;
    public boolean hasQuery;

    public String parentQuery;

    public UploadState() {
        appDirName = "thinupload";
        // The default chunk is 1048576 bytes, the same value configure falls back to.
        chunkSize = 1048576;
        parentQuery = "";
    }

    public final void loadHash() {
        hashFile = new File(getHashPath());
        String currentHash = "";

        // No file, an empty file or a read error leaves hashValue empty.
        if (hashFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(hashFile));
                try {
                    currentHash = reader.readLine();
                }
                finally {
                    reader.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A line is kept only if it begins with 0 and ends with 1, and any other content becomes
        // the empty string.
        hashValue = currentHash != null && currentHash.startsWith("0") && currentHash.endsWith("1") ? currentHash : "";
    }

    public final void deleteHash() {
        hashFile.delete();
    }

    public final String getHashPath() {
        StringBuffer sb = new StringBuffer();
        String basePath = new StringBuffer().append(System.getProperty("user.home")).append(File.separator).append(".").append(appDirName).append(File.separator).toString();
        File directory = new File(basePath);

        // Creates the dot directory on first use; only that one level is made.
        if (!directory.exists()) directory.mkdir();
        sb.append(basePath);
        sb.append("hash");
        return sb.toString();
    }

    public final void saveHash() {
        try {
            hashFile = new File(getHashPath());
            PrintWriter writer = new PrintWriter(new FileWriter(hashFile));

            writer.println(hashValue);
            writer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void configure(AppletSettings settings) {
        super.configure(settings);
        String chunkSetting = settings.getParam("chunk_size");

        try {
            // chunk_size is in kilobytes, so 512 gives 524288 bytes; a missing or non-numeric
            // value falls back to 1048576.
            chunkSize = Integer.parseInt(chunkSetting)*1024;
        }
        catch (Exception e) {
            chunkSize = 1048576;
        }
    }

    public final void setUrl(String url) {
        // True when the URL already contains a '?', as in upload?id=3.
        hasQuery = url.indexOf('?') != -1;
        this.url = url;
    }
}
