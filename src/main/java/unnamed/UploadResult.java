package unnamed;

/**
 * What an upload ended with, handed back to DropUploader: the text to show, its content type and
 * the code (1 done, 0 cancelled, -1 failed).
 */
public class UploadResult {
    public String message;
    public int code = 0;
    public String contentType = "text/html";
    public int direction;
}
