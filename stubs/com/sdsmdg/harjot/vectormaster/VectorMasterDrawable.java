/*
 * Stand-in for the VectorMaster library, which no registry here serves: a Drawable that reads the
 * paths (name, fillColor, pathData) of a vector drawable resource and draws them, so that a path
 * found by its name can be filled with another colour.
 */
package com.sdsmdg.harjot.vectormaster;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

import com.sdsmdg.harjot.vectormaster.models.PathModel;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class VectorMasterDrawable extends Drawable {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final List<PathModel> paths = new ArrayList<>();
    private float width, height, viewportWidth, viewportHeight;

    public VectorMasterDrawable(Context context, int resId) {
        float density = context.getResources().getDisplayMetrics().density;
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("vector")) {
                    width = number(parser.getAttributeValue(ANDROID, "width")) * density;
                    height = number(parser.getAttributeValue(ANDROID, "height")) * density;
                    viewportWidth = number(parser.getAttributeValue(ANDROID, "viewportWidth"));
                    viewportHeight = number(parser.getAttributeValue(ANDROID, "viewportHeight"));
                } else if (parser.getName().equals("path")) {
                    // Only name, pathData and fillColor are read here. Android's VectorDrawable
                    // draws strokes, applies alpha and applies the transforms of enclosing group
                    // tags, but this stub ignores them. A path with no fillColor, or with a colour
                    // resource or #RGB value, makes Color.parseColor fail. The constructor then
                    // throws IllegalArgumentException, where Android would draw such a path
                    // unfilled or with its colour.
                    paths.add(new PathModel(parser.getAttributeValue(ANDROID, "name"),
                            PathParser.createPathFromPathData(parser.getAttributeValue(ANDROID, "pathData")),
                            Color.parseColor(parser.getAttributeValue(ANDROID, "fillColor"))));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a vector drawable: " + resId, e);
        }
    }

    private static float number(String value) {
        return Float.parseFloat(value.replaceAll("[^0-9.]", ""));
    }

    public PathModel getPathModelByName(String name) {
        for (PathModel path : paths) {
            if (name.equals(path.name)) return path;
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
        for (PathModel path : paths) canvas.drawPath(path.path, path.paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public void setAlpha(int alpha) {
        for (PathModel path : paths) path.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (PathModel path : paths) path.paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
