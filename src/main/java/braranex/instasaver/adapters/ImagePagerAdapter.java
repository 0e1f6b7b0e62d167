/*
 * Pager adapter for browsing a file list full screen: each page inflates a row layout and loads
 * its file with Glide into a pinch-to-zoom image. For mp4 files it also shows a play button that
 * opens VideoPlayerActivity at that position. A tap on the image, recognized from down, move and
 * up events, flips the visibility of ImageViewerActivity's static hiddenView. The touch state
 * lives in adapter fields rather than in each page.
 */
package braranex.instasaver.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.Activities.ImageViewerActivity;
import braranex.instasaver.Activities.VideoPlayerActivity;

public class ImagePagerAdapter extends PagerAdapter
{
    private Context context;
	private List<File> filesList;
	/**
	 * Reassigned for each page that is created, and read by the Glide call a few steps later.
	 */
	private File file;
	private LayoutInflater inflater;

	public ImagePagerAdapter(final Context context, List<File> fileList)
	{
		this.context=context;
		this.filesList=fileList;
		inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		
		return filesList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		// instantiateItem returns the page view itself, so the key object and the view are the
		// same.
		return view==object;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public Object instantiateItem(ViewGroup container, int position) 
	{
		View view = inflater.inflate(R.layout.rowforpageradapter, container, false);

        final ImageView myImage = view.findViewById(R.id.imageView);
        final ImageView playButton = view.findViewById(R.id.btn_play);

        file = filesList.get(position);

		// The suffix check is case-sensitive and has no dot, so "clip.MP4" gets no play button.
		if(file.getName().endsWith("mp4"))
		{
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
				    try {
                        // The whole list and this position go to the player, so it starts at this
                        // page's file. Any exception from the launch is ignored.
                        VideoPlayerActivity.launch(context, filesList,
                                position);
                    } catch (Exception e )
                    {

                    }
				}
			});

		}

        Glide.with(this.context).load(file).into(myImage);

        try
        {
            // The handler's own onTouch still runs through super below, so zoom and pan work
            // alongside the tap logic.
            myImage.setOnTouchListener(new com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler(context)
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {

                    int action = event.getAction();

                    // Toggle the viewer controls on a tap; horizontal movement cancels the tap
                    switch (action)
                    {
                        case MotionEvent.ACTION_DOWN :
                            touchStartX = event.getX();
                            touchStartY = event.getY();
                            tapCandidate = true;
                            break;

                        case MotionEvent.ACTION_MOVE :
                            // A horizontal move of 10 pixels or more from the start cancels the
                            // tap. For example, starting at x 100, a move to 112 cancels it, while
                            // a move to 105 keeps it.
                            if (!(event.getX() < touchStartX + 10 && event.getX() > touchStartX - 10)
                                    &&
                                    !(event.getY() < touchStartY + 10 && event.getY() > touchStartY + 10))
                            {
                                tapCandidate = false;
                            }
                            break;

                        case MotionEvent.ACTION_UP :
                            if (tapCandidate)
                            {
                                // Read from the view, which the viewer also hides 1.5 s after start.
                                if (ImageViewerActivity.hiddenView.getVisibility() == View.VISIBLE)
                                {
                                    ImageViewerActivity.hiddenView.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    ImageViewerActivity.hiddenView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }
                    // The handler's result is returned, so consumption of the event is decided by
                    // the zoom handler.
                    return super.onTouch(v, event);
                }
            });

        }
        catch (Exception e)
        {

        }

        // The adapter itself must add the page to the container, and the returned view is the key
        // that isViewFromObject compares.
        container.addView(view);
		return view;
	}

    /**
     * Shared by every page of this adapter, so touch state carries over between pages.
     */
    private float touchStartX, touchStartY;
    private boolean tapCandidate = false;

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		// The cast requires the root of rowforpageradapter to be a RelativeLayout.
		container.removeView((RelativeLayout) object);
	}

	
}
