// Stand-in for the AndBase framework's AbMenuItem: one menu entry, an icon resource and a text.
package com.ab.model;

public class AbMenuItem {

	private int iconId;
	private String text;

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
