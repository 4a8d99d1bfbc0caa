/*
 * Background service that shows a draggable floating menu button above other apps. onCreate builds
 * the window layout parameters, adds the inflated menu view through the window manager and
 * attaches touch and click listeners. The touch listener moves the window by rewriting the
 * layoutParams held here. onDestroy removes the view.
 */
package com.tormevex.rtool.tuyatool;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tormevex.rtool.R;

public  class FloatViewService extends Service {

    private static final String TAG = "FloatViewService";
    //声明一个LayoutParam变量
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    LinearLayout menuView ;
    ImageButton menuButton;

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    } 
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        createFloatView();
    }
     
    @SuppressLint("InflateParams")
	private void createFloatView(){
    	
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);

        // TYPE_PHONE makes this a system-level window drawn above applications.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        //设置图片格式，效果为背景透明
        layoutParams.format = PixelFormat.RGBA_8888;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //调整悬浮窗显示的停靠位置为右下角
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;        
        // 设置x、y初始值，相对于gravity
        layoutParams.x = 0;
        // With RIGHT|BOTTOM gravity, the button starts flush with the right edge and 152 pixels
        // above the bottom.
        layoutParams.y = 152;
 
        //设置悬浮窗口长宽数据  
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
 
        menuView = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.alert_window_menu,null);
 
        //显示悬浮窗
        windowManager.addView(menuView, layoutParams);
        menuButton = (ImageButton)menuView.findViewById(R.id.alert_window_imagebtn);
        // UNSPECIFIED specs give the button its measured size, which the touch listener uses to
        // centre the window on the finger.
        menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        menuButton.setOnTouchListener(new FloatViewTouchListener(this));
        
        menuButton.setOnClickListener(new MenuClickListener(this));
    }  
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is removed only if it was created.
        if(menuView != null){
            windowManager.removeView(menuView);
        }
    }
}
