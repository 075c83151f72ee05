package client;

/**
 * The upload screen that UploadServer shows the uploaded files on.
 */
public interface UploadDoneListener {
}
