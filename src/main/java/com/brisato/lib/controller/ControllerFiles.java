package com.brisato.lib.controller;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps its files.
 */
public final class ControllerFiles
{
  public static final String KEYMAP_FILE_NAME = "keymap.json";

  /**
   * The keymap folder under the app's files folder, made if missing. The path ends with a
   * separator, so a file name can be appended.
   */
  public static String getKeymapDir(Context context)
  {
    File dir = new File(context.getFilesDir(), "keymap");
    // The answer of mkdirs is not read: an existing folder and a failure both give false.
    dir.mkdirs();
    return dir.getPath() + File.separator;
  }

  /**
   * Makes an existing file or folder readable and writable. Nothing is created.
   */
  public static void prepareFile(File file)
  {
    if ((file != null) && (file.exists()))
    {
      // The results of both calls are not read.
      file.setReadable(true);
      file.setWritable(true);
    }
  }
}
