package braranex.instasaver.settings;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

  /**
   * Returns the directory's entries sorted newest first. A missing path or a plain file gives an empty
   * list.
   */
  public static ArrayList<File> listFiles(String root) {
    ArrayList<File> list = new ArrayList<>();
    File folder = new File(root);
    if (folder.exists() && folder.isDirectory()) {
      list.addAll(sortFiles(folder.listFiles()));
    }
    return list;
  }

  private static List<File> sortFiles(File[] files) {

    // listFiles() returns null on an I/O error. Both null and empty yield an empty list.
    if (files != null && files.length > 0) {
      Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
      return Arrays.asList(files);
    } else {
      return new ArrayList<>();
    }
  }


}
