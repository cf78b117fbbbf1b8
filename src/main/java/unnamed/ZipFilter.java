package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs all dropped files into one zip archive under tempDir, named after the first dropped item
 * plus ".zip". Entry names are relative to the folder holding the dropped item, with "/"
 * separators, so dropping a folder "photos" gives entries like "photos/x.jpg". Empty folders get an
 * entry of their own ending in "/". Returns a list holding just the archive, or null on failure.
 */
public final class ZipFilter extends UploadContext {

    public List filterFiles(List files) {
        if (files.isEmpty()) {
            return files;
        }
        this.message = Messages.getMessage("mess.wait");
        showProgress();
        this.progressTimer.start();
        File archive = createTempFile(
                tempPath(((File) files.get(0)).getAbsolutePath() + ".zip"));
        List results = null;
        try {
            if (archive == null) {
                throw new IOException("Cannot create the zip archive");
            }
            ZipOutputStream output = new ZipOutputStream(new FileOutputStream(archive));
            try {
                for (int i = 0; i < files.size(); i++) {
                    File file = (File) files.get(i);
                    add(output, file, file.getName());
                }
            } finally {
                output.close();
            }
            results = new ArrayList(1);
            results.add(archive);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.failed = true;
        }
        this.progressTimer.stop();
        if (this.dialog != null) {
            this.dialog.dispose();
        }
        return results;
    }

    // name is the entry name of file: its path below the dropped item's parent folder
    private void add(ZipOutputStream output, File file, String name) throws IOException {
        if (file.isDirectory()) {
            if ((file.getName().equals(".")) || (file.getName().equals(".."))) {
                return;
            }
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot list " + file);
            }
            if (children.length == 0) {
                output.putNextEntry(new ZipEntry(name + "/"));
                output.closeEntry();
                return;
            }
            for (int i = 0; i < children.length; i++) {
                add(output, children[i], name + "/" + children[i].getName());
            }
            return;
        }

        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        output.putNextEntry(entry);
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        output.closeEntry();
        this.progress += 1;
    }
}
