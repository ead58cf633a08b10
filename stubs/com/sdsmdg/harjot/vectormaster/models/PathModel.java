/*
 * Stand-in for VectorMaster's PathModel (the library is not served by any registry here): one
 * named path of a VectorMasterDrawable with the paint it is filled with.
 */
package com.sdsmdg.harjot.vectormaster.models;

import android.graphics.Paint;
import android.graphics.Path;

public class PathModel {
    public final String name;
    public final Path path;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PathModel(String name, Path path, int fillColor) {
        this.name = name;
        this.path = path;
        paint.setColor(fillColor);
    }

    public void setFillColor(int color) {
        paint.setColor(color);
    }
}
