/*
 * Grid adapter for a list of media files: each cell loads its file with Glide and shows a
 * selection mark for selected positions. When showPlayIcon is set, each cell can also show a play
 * icon. The item count is cached in fileCount and refreshed only through setFiles, which also
 * clears the selection.
 */
package braranex.instasaver.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import braranex.fastsave.InstaSave.R;

public class FilesGridAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<File> files;
	private LayoutInflater inflater;
	/**
	 * A cached size of files. Items added to or removed from the same list object are not counted
	 * until setFiles runs.
	 */
	private int fileCount;
	private boolean showPlayIcon;

    private List<Integer> selectedPositions = new ArrayList<Integer>();


	public FilesGridAdapter(Context _ctx,ArrayList<File> _files, boolean showPlayIcon)
	{
		this.context=_ctx;
        this.files=_files;
        this.showPlayIcon = showPlayIcon;
        this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fileCount=this.files.size();
        Log.e("FilesListSize", ""+fileCount);
    }
	
	private void updateCount()
	{
		this.fileCount=this.files.size();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return this.fileCount;
	}
	
	public File getFile(int _pos)
	{
		return this.files.get(_pos);
	}
	

	@Override
	public Object getItem(int position)
	{
		return getFile(position);
	}

    public List<Integer> selectAll()
    {
        // Fills the selection with every index from 0 to getCount()-1. The returned list is the
        // adapter's own, and later toggles change it.
        selectedPositions = new ArrayList<>();
        for(int i = 0; i < getCount(); i++)
        {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
        return selectedPositions;
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
        // The old positions referred to the old list, so they are dropped.
        selectedPositions = new ArrayList<Integer>();
        updateCount();
    }

    public List<Integer> toggleSelection(int position)
    {
        if (selectedPositions.contains(position))
        {
            // The cast removes the value rather than the element at that index. For example, with
            // [4] and position 4, remove(int) would go out of range.
            selectedPositions.remove((Integer)position);
        }
        else
        {
            selectedPositions.add(position);
        }
        notifyDataSetChanged();
        return selectedPositions;
    }

	@Override
	public long getItemId(int position)
	{
		// Every item reports id 0.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		View _view=convertView;
		// Cells are recycled, so a reused view keeps whatever visibility it had before. The
		// selection mark below is set on both branches.
		if(_view==null)
		{
			_view=inflater.inflate(R.layout.grid_view_item, null);
			
		}
		ImageView imageView=_view.findViewById(R.id.iv_grid);

		ImageView play=_view.findViewById(R.id.iv_grid_play);

        ImageView selection = _view.findViewById(R.id.iv_selection);
        if (selectedPositions.contains(position))
        {
            selection.setVisibility(View.VISIBLE);
        }
        else
        {
            selection.setVisibility(View.GONE);
        }




        // The play icon is only switched on here; its starting visibility comes from
        // grid_view_item.
        if(showPlayIcon)
		{
			play.setVisibility(View.VISIBLE);
		}
		Glide.with(context).load(files.get(position)).into(imageView);
		return _view;
	}

	
	
	

}
