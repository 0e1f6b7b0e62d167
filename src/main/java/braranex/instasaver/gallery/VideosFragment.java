/*
 * Lists the saved videos folder in a grid where a tap opens the viewer and a long press opens an
 * action mode to delete, share or select all files. The adapter is built with a true flag and
 * refilled from the ISVideos folder. setupView and refreshFiles assign one list to both files and
 * the adapter, so checked positions from the grid index the same files that getSelectedFiles
 * reads. actionMode holds the open mode so the dialog, share and visibility paths can end it, and
 * ending it refreshes the grid.
 */
package braranex.instasaver.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.Activities.ImageViewerActivity;
import braranex.instasaver.adapters.FilesGridAdapter;
import braranex.instasaver.callback.ResultCallback;
import braranex.instasaver.dialog.AppConstants;
import braranex.instasaver.settings.AppUtils;
import braranex.instasaver.settings.FileUtils;

public class VideosFragment extends Fragment {

    private FilesGridAdapter adapter;
    private ArrayList<File> files;
    private ActionMode actionMode;
    private List<Integer> selectedPositions;

    private void setupView(View rootView, final Context context) {
        // The same path appears in refreshFiles, and the two must agree.
        String currentPath = AppConstants.externalStoragePath + "/InstaSaver/ISVideos/";
        files = FileUtils.listFiles(currentPath);
        GridView gridView = rootView.findViewById(R.id.grid_view);
        adapter = new FilesGridAdapter(context, files, true);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The viewer receives the full list and the tapped index; when it reports back,
                // its message is shown and the folder is relisted.
                ImageViewerActivity.startViewer(context, files, i, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String message) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        refreshFiles();
                    }
                });
            }
        });
        // A long press checks the first item and starts the action mode below, after which taps
        // toggle items.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            int checkedCount = 0;

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.e("Position", "" + item.getTitle());
                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        break;
                    case R.id.select_all:
                        // Takes the adapter's list of all positions as the selection; ten files
                        // give a title of 10.
                        selectedPositions = adapter.selectAll();
                        mode.setTitle("" + selectedPositions.size());
                        break;
                    case R.id.share:
                        shareFiles(context);
                        break;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Stored so finishActionMode can end the mode later.
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
                checkedCount = 0;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Every way of ending the mode relists the folder, including after delete or
                // share.
                refreshFiles();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // The selection is whatever the adapter returns after toggling, and the title is
                // its size.
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle("" + selectedPositions.size());
                Log.e("Position", "" + position);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu needs no update.
                return false;
            }
        });
        AppUtils.notifyFilesUpdated(context);
    }

    /**
     * Indexes this.files with each selected position, so both must refer to the list the adapter
     * currently shows.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (int i : selectedPositions)
            files.add(this.files.get(i));
        return files;
    }

    private void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * The selection is read on DELETE before finishActionMode runs in either case, and the grid is
     * relisted when deletion calls back.
     */
    private void confirmDelete(final Context context) {
        AppUtils.showAlert(context, "Confirm!", "Are you sure to delete selected files?",
                "DELETE", "CANCEL", true, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            AppUtils.deleteFiles(context, getSelectedFiles(), new ResultCallback() {
                                @Override
                                public void onResult(boolean status, String message) {
                                    refreshFiles();
                                }
                            });
                        }
                        finishActionMode();
                    }
                });
    }

    private void shareFiles(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            // The content URI requires a FileProvider declared with this exact authority, or
            // getUriForFile throws.
            uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        String shareBody = AppUtils.getShareText();

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("*/*");
        context.startActivity(Intent.createChooser(sharingIntent, "Share files to.."));
        // The chooser has already been launched, so closing the mode here clears the selection and
        // refreshes the grid.
        finishActionMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_images, container, false);
        setupView(view, getContext());
        return view;
    }

    /**
     * A null adapter means the view is not built yet, as when setUserVisibleHint comes first, and
     * a null context skips the media notification.
     */
    public void refreshFiles() {
        if (adapter != null) {
            files = FileUtils.listFiles(AppConstants.externalStoragePath + "/InstaSaver/ISVideos/");
            adapter.setFiles(files);
            Context context = getContext();
            if (context != null)
                AppUtils.notifyFilesUpdated(context);
        }
    }

    public int getItemCount() {
        if (adapter != null)
            return adapter.getCount();
        return 0;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Showing the page relists the folder, and hiding it ends any open action mode.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            refreshFiles();
        else
            finishActionMode();
    }
}
