/*
 * Carries one locked file between the database and the screens: the file's original path, the path
 * of its cached thumbnail, and a text flag for its type.
 */
package com.valvatro.neo.database;

/**
 * A locked file as its database row holds it.
 */
public class FileMetaDataVO {
    private String filePath;
    private String thumbImagePath;
    /**
     * The tests read "IS_IMAGE" or "IS_NOT_IMAGE" here.
     */
    private String isImage;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbImagePath() {
        return thumbImagePath;
    }

    public void setThumbImagePath(String thumbImagePath) {
        this.thumbImagePath = thumbImagePath;
    }

    public String getIsImage() {
        return isImage;
    }

    public void setIsImage(String isImage) {
        this.isImage = isImage;
    }
}
