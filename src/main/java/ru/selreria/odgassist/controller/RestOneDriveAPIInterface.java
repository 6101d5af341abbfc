package ru.selreria.odgassist.controller;

import java.io.File;
import java.io.IOException;

/**
 * The OneDrive operations the processes use.
 */
public interface RestOneDriveAPIInterface {

    /**
     * Uploads the file (name relative to ProcessStage.rootFolder) and returns its remote name.
     */
    String uploadFileAndGetName(String localName) throws IOException;

    /**
     * Copies the remote file to a local file under ProcessStage.rootFolder.
     */
    File downloadFile(String remoteName) throws IOException;

    /**
     * Link to edit the remote file.
     */
    String getEditLink(String remoteName) throws IOException;

    /**
     * Link to view the remote file.
     */
    String getViewLink(String remoteName) throws IOException;

    /**
     * A local PDF of the remote document.
     */
    File getPdf(String remoteName) throws IOException;
}
