package com.midetix.gmp.main.ysjl;

/**
 * 视图基本的动作
 */
public interface ViewBaseAction {
    /**显示视图*/
    public void show();
    /**隐藏视图*/
    public void hide();
}
