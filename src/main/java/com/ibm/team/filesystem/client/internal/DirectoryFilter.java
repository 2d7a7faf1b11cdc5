package com.ibm.team.filesystem.client.internal;

import java.io.File;
import java.io.FileFilter;

/**
 * This is a FileFilter implementation that accepts only directories and rejects all files.
 * 
 * @see File
 * @see FileFilter
 */
class DirectoryFilter implements FileFilter {

   /*
    * This method will accept an argument that is a directory, otherwise, it will reject the file.
    */
   public boolean accept(File pathname) {
      // The argument must not be null; a path that does not exist is not a directory and is
      // rejected.
      return pathname.isDirectory();
   }
}
