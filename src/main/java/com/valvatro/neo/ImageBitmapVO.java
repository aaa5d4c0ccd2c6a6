package com.valvatro.neo;

import android.graphics.Bitmap;

import java.io.Serializable;

// A thumbnail that a fetcher hands to its screen: the grid position, the file and its bitmap.
public class ImageBitmapVO implements Serializable {

	private int id;
	private String path;
	private Bitmap bitmap;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
