package cn.com.fenvabex.eplatform.android.cws.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.util.ParamsUtil;

@SuppressLint("ViewConstructor")

public class VideoListView extends RelativeLayout {
    
    /**视频的ID*/
    protected TextView videoView;
    protected ImageView imageView;
    /**
     * Set as the view id of videoView; every row gives its text view this same value.
     */
    protected final int VIDEOIDVIEW_ID = 5000001;
    
    /**
     * Create a new VideoListView with the specified context, containing the specified
     * video id and the associated icon
     *
     * @param context     the application environment
     * @param videoId     视频Id
     * @param resId 高清、标清图片ID
     */
    public VideoListView(Context context ,String videoId,int resId) {
        super(context);
        
        videoView = new TextView(context);
        videoView.setText(videoId);
        videoView.setId(VIDEOIDVIEW_ID);
        videoView.setTextSize(15.0F);
        videoView.setTextColor(Color.BLACK);
        // These paddings are raw pixels, unlike the sizes below that go through ParamsUtil.dpToPx.
        videoView.setPadding(0, 10, 0, 0);
        videoView.setSingleLine();
       
        imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setPadding(0, 10, 10, 0);
        
        LayoutParams videoLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoLayoutParams.addRule(CENTER_VERTICAL);
        addView(videoView,videoLayoutParams);
        
        // A fixed-size square for the icon, pinned to the parent's right edge and centred
        // vertically so it lines up with the text.
        LayoutParams imageLayoutParams = new LayoutParams(
        		ParamsUtil.dpToPx(context,25), ParamsUtil.dpToPx(context,25));
        imageLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        imageLayoutParams.addRule(CENTER_VERTICAL);
        addView(imageView, imageLayoutParams);
        
        setMinimumHeight(ParamsUtil.dpToPx(context,48));
        setPadding(10, 10, 10, 10);

    }
}
