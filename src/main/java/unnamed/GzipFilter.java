package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a gzipped copy of every dropped file under tempDir, keeping its original path plus ".gz".
 * Folders are walked recursively. The returned list holds the .gz files in walk order, or null when
 * writing failed.
 */
public final class GzipFilter extends UploadContext {
    public List results;

    public List filterFiles(List files) {
        this.results = new ArrayList(files.size());
        this.message = Messages.getMessage("mess.wait");
        showProgress();
        this.progressTimer.start();
        try {
            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                gzip((File) iterator.next());
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.failed = true;
        }
        this.progressTimer.stop();
        if (this.dialog != null) {
            this.dialog.dispose();
        }
        return this.failed ? null : this.results;
    }

    private void gzip(File file) throws IOException {
        if (file.isDirectory()) {
            if ((file.getName().equals(".")) || (file.getName().equals(".."))) {
                return;
            }
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot list " + file);
            }
            for (int i = 0; i < children.length; i++) {
                gzip(children[i]);
            }
            return;
        }

        File target = createTempFile(tempPath(file.getAbsolutePath() + ".gz"));
        if (target == null) {
            throw new IOException("Cannot create a temporary file for " + file);
        }
        InputStream input = new FileInputStream(file);
        try {
            OutputStream output = new GZIPOutputStream(new FileOutputStream(target));
            try {
                copy(input, output);
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
        this.results.add(target);
        this.progress += 1;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
