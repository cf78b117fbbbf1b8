package unnamed;

import java.io.File;

/**
 * What an uploader tells its progress window besides the bytes sent.
 */
public interface ProgressListener {
    public void setTotalBytes(long total);

    public void showFile(File file, String fileName);
}
