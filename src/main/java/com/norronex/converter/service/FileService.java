/*
 * Declares file handling: uploading a multipart file for a user, scanning, cloud backup, packing
 * named files into a zip, and clearing temporary files.
 */
package com.norronex.converter.service;

import java.io.File;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface FileService {
    String uploadFile(MultipartFile file, String userId) throws Exception;
    boolean scanFile(File file);
    String backupToCloud(File file);
    File packFiles(List<String> files, String zipName);
    void cleanTempFiles();
}
