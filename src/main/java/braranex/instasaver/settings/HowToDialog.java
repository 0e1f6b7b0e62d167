/*
 * A title-less dialog with a transparent window that shows three step images, which Glide loads
 * from drawables. onCreate sets up the window, inflates the layout and then wires the views. The
 * close button dismisses the dialog after a short delay.
 */
package braranex.instasaver.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import braranex.fastsave.InstaSave.R;

public class HowToDialog extends Dialog {

  private Context context;


  public HowToDialog(Context ctx) {
    super(ctx);
    this.context = ctx;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, or Android throws when the feature is requested.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = getWindow();
    if (window != null) {
      // A transparent window lets the layout's own background shape show without the default
      // dialog frame.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    setContentView(R.layout.how_to_dialog);
    setupViews();
  }

  private void setupViews() {

    //Show close button
    RelativeLayout cancelDialog = findViewById(R.id.rl_close);
    cancelDialog.setVisibility(View.VISIBLE);
    cancelDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismissDelayed();
      }
    });

    //Load images from drawables
    ImageView ivStep1 = findViewById(R.id.iv_step1);
    ImageView ivStep2 = findViewById(R.id.iv_step2);
    ImageView ivStep3 = findViewById(R.id.iv_step3);
    Glide
        .with(context).load(R.drawable.step_1)
        .into(ivStep1);

    Glide
        .with(context).load(R.drawable.step_2)
        .into(ivStep2);

    Glide
        .with(context).load(R.drawable.step_3)
        .into(ivStep3);

  }


  /**
   * Dismisses 200 ms later on the looper of the calling thread. The isShowing check skips dismiss
   * if the dialog has already closed.
   */
  private void dismissDelayed() {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {

        if(isShowing()){
          dismiss();
        }


      }
    }, 200);
  }

}
