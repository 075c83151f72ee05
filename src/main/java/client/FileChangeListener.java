/*
 * A single callback with no arguments, fired each time the listed files change.
 */
package client;

/**
 * Told when the listed files have changed, e.g. after a copy finished.
 */
public interface FileChangeListener {
    void onFilesChanged();
}
