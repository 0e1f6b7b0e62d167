package braranex.instasaver.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import braranex.instasaver.network.ApiRequest;
import braranex.instasaver.network.Payload;
import braranex.instasaver.network.ResponseCallback;
import braranex.instasaver.network.ResponseParser;

/**
 * Asks the server for the latest version code and shows a non-cancelable update dialog when it
 * exceeds the installed one.
 */
public class UpdateChecker {



    /**
     * Must be an Activity whenever Cancel is pressed in mode 1 or 2, because it is cast in order
     * to finish it.
     */
    private Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Method to show an update Dialog
     * NB: 1-Update Compulsory
     *     2-App removed, update from the given package, compulsory
     *     other-Update Optional, new update available
     * @param updateRequired The type of update
     * @param pkgName The package name to open on playstore
     */
    private void showUpdateDialog(int updateRequired,final String pkgName) {
        DialogInterface.OnClickListener onClickListener;
        String msg;
        boolean exit;
        final boolean openStore;
        // Mode 1: Update opens this app's store page and Cancel finishes the activity. Mode 2:
        // Update opens pkgName's page and Cancel finishes. Any other value: Update opens this
        // app's page and Cancel only closes the dialog.
        if(updateRequired ==1){
            msg = "Outdated version please update to latest version!...";
            exit = true;
            openStore = false;
        }else if(updateRequired ==2){
            msg = "App has been removed from play store, download from new Link";
            exit = false;
            openStore = true;
        }else{
            msg = "New Update is available!";
            exit = false;
            openStore = false;
        }
        final boolean finalExit = exit;
        onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:

                        if(openStore){
                            //Open app on playstore
                            openStorePage(pkgName);
                        }else{
                            //Open App on Playstore with new update
                            openOwnStorePage();
                        }


                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (finalExit) {
                            ((Activity) context).finish();
                        }else if(openStore){
                            ((Activity) context).finish();
                        }
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setTitle("Update");
        builder.setMessage(msg)
                .setPositiveButton("Update",
                        onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .show();
    }

    /**
     * Method to open the store page of the package name for update
     * @param pkgName The package name of the app on playstore
     */
    private void openStorePage(String pkgName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
        context.startActivity(intent);
    }

    /**
     * Display an Update Dialog if the server has a newer version
     * @param updateInfo The new Version code of the App
     * @param updateRequired The type of update required
     * @param pkgName The package name of the App on  playstore.
     */
    private void checkVersion(String updateInfo, String updateRequired,String pkgName) {

        int versionCode, updateRequiredId;
        // A blank or non-numeric value throws NumberFormatException here, outside the try. The
        // caller's catch logs it as a parse error.
        versionCode = Integer.parseInt(updateInfo.trim());
        updateRequiredId = Integer.parseInt(updateRequired.trim());
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Only a strictly higher server code shows the dialog. Equal or lower codes do
            // nothing.
            if (versionCode>pInfo.versionCode) {
                showUpdateDialog(updateRequiredId,pkgName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to help open the store page my app
     */
    private void openOwnStorePage() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }


    /**
     * Method to request the server for a new Version
     */
    public void checkForUpdate(){
        ApiRequest http = new ApiRequest(context, ServerConfig.url, ApiRequest.HttpMethod.POST, new ResponseParser() {
            @Override
            public Payload parse(int code, String response) {
                // Never assigned, so parse always returns null and the callback below gets nothing
                // to act on. The dialog is raised from inside parsing.
                Payload payload = null;
                Log.e("RESPONSE",response);
                try {

                    JSONObject json = new JSONObject(response);
                    String error = json.optString("error");

                    // Any other value, including an absent error field, skips the version check.
                    if(error.equals("false")){

                        // If data is absent this is null, and the exception on the next line is
                        // caught below.
                        JSONObject data = json.optJSONObject("data");
                        String pkgName = data.optString(ServerConfig.pkgNameKey);
                        String updateInfo = data.optString(ServerConfig.versionCodeKey);
                        String update = data.optString(ServerConfig.updateRequiredKey);
                        // This extra_info value, not pkg_name, is what checkVersion receives as
                        // the package to open in mode 2.
                        String pkg_name = data.optString(ServerConfig.extraInfoKey);

                        //Compare versions and show the update dialog if needed
                            checkVersion(updateInfo, update, pkg_name);

                    }


                } catch (Exception e) {
                    Log.e("RESPONSE","Error Parsing Data");
                }
                return payload;
            }
        }, new ResponseCallback() {
            @Override
            public void onResponse(Payload response) {

            }
        });

        // Sends this app's package name as the pkg_name parameter.
        http.addParam(ServerConfig.pkgNameKey, context.getPackageName());
        http.execute();
    }



}
