/*
 * Main console screen: sets up the title bar, places ContentFragment in the main area and
 * MenuFragment in a left SlidingMenu, and lets the title bar logo open or close the menu. Back
 * closes an open menu first; otherwise it takes two presses within two seconds to leave.
 */
package com.midetix.gmp.main.console;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ab.activity.AbActivity;
import com.ab.util.AbImageUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.slidingmenu.SlidingMenu;
import com.ab.view.titlebar.AbTitleBar;
import com.midetix.gmp.R;
import com.midetix.gmp.global.MyApp;

public class ConsoleActivity extends AbActivity {
    private SlidingMenu menu;
    private MenuFragment mMainMenuFragment = null;
    private ContentFragment mMainContentFragment = null;

	private Context mContext;
    private Boolean isExit = false;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.sliding_menu_content);
		mContext = this;

        AbTitleBar mAbTitleBar = this.getTitleBar();
		// Debug builds get a marked title; release builds pick the title by the client name
		// returned by MyApp.
		if(!MyApp.isDebug()){
			if (MyApp.getClient().equals("GuiZhou")){
				mAbTitleBar.setTitleText("贵州电梯维保APP");
			}else {
				mAbTitleBar.setTitleText("电梯维保");
			}
		}else{
			mAbTitleBar.setTitleText("电梯维保[内部调试版本]");
		}
		mAbTitleBar.addRightView(R.layout.text_btn);	//用作展示版本号
		Button rightBtn = (Button)mAbTitleBar.findViewById(R.id.textBtn);
		rightBtn.setText("版本:6.2");
		//标题栏背景
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);

        mAbTitleBar.setLogo(R.layout.console_person_image);
        ImageView iv=(ImageView)mAbTitleBar.findViewById(R.id.tx);
		// The logo shows the bundled placeholder picture cropped to a circle.
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_picture);
        //设置圆形显示
        Bitmap roundBitmap=AbImageUtil.toRoundBitmap(bitmap);
        iv.setImageBitmap(roundBitmap);

        mAbTitleBar.setTitleBarGravity(Gravity.CENTER,Gravity.CENTER);

        //添加内容和菜单Fragment
        mMainContentFragment = new ContentFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mMainContentFragment)
                .commit();
        mMainMenuFragment = new MenuFragment();
        // The menu slides in from the left and opens with a swipe anywhere on the screen. It
        // leaves the content partly visible by slidingmenu_offset while the content fades by up to
        // 35 percent.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.sliding_menu_menu);
        // menu_frame is filled after setMenu has inflated the menu layout into the SlidingMenu.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, mMainMenuFragment)
                .commit();
//      点击头像打开或关闭菜单
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.isMenuShowing()) {
                    menu.showContent();
                } else {
                    menu.showMenu();
                }
            }
        });

    }
    @Override
    public void onBackPressed() {
        if (menu.isMenuShowing()) {
            menu.showContent();
        } else {
            // isExit opens a two-second window: the first press shows a toast and sets the flag,
            // and the delayed runnable clears it. A press inside the window falls through to the
            // default back handling.
            if (!isExit) {
                isExit = true;
                AbToastUtil.showToast(mContext, "再按一次退出程序");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            } else {
                super.onBackPressed();
            }
        }

    }
}
