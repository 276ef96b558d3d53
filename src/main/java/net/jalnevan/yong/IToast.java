/*
 * Declares a toast-like popup whose setters return an IToast, so calls can chain, e.g.
 * setText(...).setDuration(2000).show(), with the duration given in milliseconds.
 */
package net.jalnevan.yong;

import android.view.View;

public interface IToast {
	/** 设置偏移量
	 * 
	 */
	public IToast setMargin(float horizontalMargin, float verticalMargin);
	/** 设置时间
	 * @param duration 时间，ms
	 * 
	 */
	public IToast setDuration(long duration);
	/** 设置显示内容
	 * 
	 */
	public IToast setText(String text);
	/** 设置自定义内容
	 * 
	 */
	public IToast setView(View view);
	/** 设置位置，同Toast.setGravity
	 * 
	 */
	public IToast setGravity(int gravity, int xOffset, int yOffset);
	/** 显示Toast
	 * 
	 */
	public void show();
	/** 关闭Toast
	 * 
	 */
	public void cancel();
}
