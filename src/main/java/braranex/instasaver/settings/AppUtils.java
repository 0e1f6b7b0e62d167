/*
 * Static helpers for screens: a pop-up on/off flag kept in private shared preferences, alert
 * dialogs, keyboard hiding, app-wide broadcasts, and background deletion of chats or files. The
 * two deletion helpers share one pattern. A ProgressDialog appears on the UI thread, then a
 * background loop deletes items and publishes a count after each one. Each count turns the spinner
 * into a percent bar. Finally the dialog closes and the ResultCallback is told the work succeeded.
 * Both preference methods read and write the same "ISPOPUPON" key in the "InstaSaverPrefs" file.
 */
package braranex.instasaver.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import braranex.instasaver.callback.ResultCallback;
import braranex.instasaver.models.ChatDatabase;

public class AppUtils {

  public static String getShareText() {
    return "InstaSaver: Message Saver Photo & Video Downloader" +
        "\nhttps://play.google.com/store/apps/details?id=braranex.instasaver";
  }

  /**
   * Flips the stored flag and labels the view with the action that would undo the new state. The
   * flag defaults to true, so the first toggle turns pop-ups off and the label reads "Turn on
   * pop-up".
   */
  public static void togglePopUp(Context ctx, TextView txtPopTog) {

    boolean isPopUpOn = !isPopUpOn(ctx);
    String popSt = isPopUpOn ? "on" : "off";

    txtPopTog.setText(isPopUpOn
        ? "Turn off pop-up"
        : "Turn on pop-up");
    Toast.makeText(ctx, "Pop-Up turned " + popSt + "!...", Toast.LENGTH_SHORT).show();
    setPopUpOn(ctx, isPopUpOn);
  }

  /**
   * Both buttons share one listener, so it must tell them apart by the button id it receives. The
   * negative button is added only when hasNeg is true, and btnNegText is otherwise ignored.
   */
  public static void showAlert(Context ctx, String title, String msg, String btnPosText, String btnNegText,
                               boolean hasNeg, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(title);
    builder.setMessage(msg).setPositiveButton(Html.fromHtml("<font color='#6c63ff'>" + btnPosText + "</font>"), onClickListener);
    if (hasNeg) {
      builder.setNegativeButton(Html.fromHtml("<font color='#000000'>" + btnNegText + "</font>"),
          onClickListener);
    }


    builder.setCancelable(cancelable);
    // Create and show the AlertDialog
    builder.show();
  }

  /**
   * Runs an AsyncTask, so it must be called from the main thread. The callback receives true once
   * the loop ends, whatever each delete call did.
   */
  public static void deleteChats(Context ctx, ArrayList<String> chats, ResultCallback callback) {

    AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

      ProgressDialog progressDialog;


      String prefix = "Deleted ";
      // Fixed when the task is built. With an empty list the loop never publishes, so the dialog
      // stays indeterminate until it is dismissed, and the percent division is never reached.
      int total = chats.size();
      ChatDatabase chatDatabase;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        // Created on the UI thread before doInBackground starts, so the background loop can use it
        // right away.
        chatDatabase = new ChatDatabase(ctx);
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setTitle("Deleting..");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

      }

      @Override
      protected Void doInBackground(Void... voids) {

        for (int iFile = 0; iFile < total; iFile++) {
          String chatTitle = chats.get(iFile);
          // Empty titles are skipped but still counted, so the progress total always matches the
          // list size.
          if (!chatTitle.isEmpty()) {
            chatDatabase.deleteChatTitle(chatTitle);
            chatDatabase.deleteChatMessages(chatTitle);
          }
          // Publishes the count done, so with 4 chats the last update reads "Deleted 4/4" at 100%.
          publishProgress(iFile + 1);
        }

        return null;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int progress = values[0];
        // Turns the count into a percent, for example 1 of 3 gives 33.33, which rounds to 33 on a
        // bar of 100.
        double perc = ((double) progress / (double) total) * 100.;
        progressDialog.setMessage(prefix + progress + "/" + total);
        // The first published count switches the dialog from a spinner to a determinate bar.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress((int) Math.round(perc));
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        callback.onResult(true, "Chats Deleted Successfully!");
      }
    };

    task.execute();

  }

  private static void setPopUpOn(Context ctx, boolean setOn) {
    SharedPreferences prefs = getPrefs(ctx);
    // apply() saves in the background, and isPopUpOn sees the new value at once.
    prefs.edit().putBoolean("ISPOPUPON", setOn).apply();
  }

  /**
   * Replaces any focus listener already on the view and hides the soft keyboard when focus leaves
   * it.
   */
  public static void hideKeyboardOnFocusLoss(View view) {
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        if (!b) {
          hideKeyboard(view);
        }
      }
    });
  }

  public static void logDebug(String message) {
    Log.e("InstaSaverLogs", message);
  }

  public static boolean isPopUpOn(Context ctx) {
    SharedPreferences prefs = getPrefs(ctx);
    // Returns true when the key was never written.
    return prefs.getBoolean("ISPOPUPON", true);
  }

  public static void sendIapBroadcast(Context ctx) {
    // Any exception from sending is swallowed, so callers get no sign that it failed.
    try {
      ctx.sendBroadcast(new Intent("braranex.instasaver.IAP_ACTION"));
    } catch (Exception e) {
    }
  }

  /**
   * Asks the media scanner to re-check the path so a deleted file drops out of the media index.
   * The completion callback does nothing.
   */
  private static void scanFile(Context ctx, File file) {
    MediaScannerConnection
        .scanFile(ctx, new String[]{file.getAbsolutePath()}, null,
            new MediaScannerConnection.OnScanCompletedListener() {
              @Override
              public void onScanCompleted(String s, Uri uri) {
              }
            });

  }

  /**
   * Mirrors deleteChats, but for File objects. Null entries are skipped yet counted, and the
   * callback receives true whatever each delete() returned.
   */
  public static void deleteFiles(Context ctx, ArrayList<File> files, ResultCallback callback) {

    AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

      ProgressDialog progressDialog;

      String prefix = "Deleted ";
      int total = files.size();

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setTitle("Deleting..");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

      }

      @Override
      protected Void doInBackground(Void... voids) {

        for (int iFile = 0; iFile < total; iFile++) {
          File file = files.get(iFile);
          if (file != null) {
            file.delete();
            // Scanning runs after the delete, so the scanner sees that the file is gone.
            scanFile(ctx, file);

          }
          publishProgress(iFile + 1);
        }

        return null;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int progress = values[0];
        double perc = ((double) progress / (double) total) * 100.;
        progressDialog.setMessage(prefix + progress + "/" + total);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress((int) Math.round(perc));
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        callback.onResult(true, "Files Deleted Successfully!");
      }
    };

    task.execute();

  }

  public static void notifyFilesUpdated(Context ctx) {
    // Other components can listen for this action to refresh their file lists.
    Intent intent = new Intent("braranex.instasaver.FILES_UPDATED");
    ctx.sendBroadcast(intent);
  }

  private static void hideKeyboard(View view) {
    InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The service lookup may return null, so the hide call is guarded.
    if (inputMethodManager != null) {
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  private static SharedPreferences getPrefs(Context ctx) {
    // The single private preferences file that both the pop-up getter and setter use.
    return ctx.getSharedPreferences("InstaSaverPrefs", Context.MODE_PRIVATE);
  }


}
