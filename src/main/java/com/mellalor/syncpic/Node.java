/*
 * Holds the state of one file transfer: its temporary path, file type, size and source URL, plus
 * the download status, download id, progress counters and content Uri that other code updates. A
 * new node starts IDLE with download id 0 and no Uri.
 */
package com.mellalor.syncpic;

import android.net.Uri;

public class Node {
    public enum FileType {
        PICTURE, DOCUMENT, CONTACTS
    }

    public enum DownloadStatus {
        IDLE, DOWNLOADING, DOWNLOADED
    }

    public Node(String localFilePath, FileType fileType, long fileSize, String url){
        this.mTmpLocation = localFilePath;
        this.mFileType = fileType;
        this.mFileSize = fileSize;
        this.mDownloadId = 0;
        this.mUrl = url;
    }

    public long timestampLastUpdated = 0;
    public long bytedownloadedsofar = 0;
    public int errorTtl = 0;
    public String mimeType = null;
    public FileType mFileType;
    public long mFileSize;
    public DownloadStatus mDownloadStatus = DownloadStatus.IDLE;
    public String mUrl;
    public long mDownloadId;
    public String mTmpLocation;
    public Uri mUri;
}
