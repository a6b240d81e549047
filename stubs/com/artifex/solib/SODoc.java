// Stands in for the native document engine: a loaded document whose pages are its text split at form feeds.
package com.artifex.solib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SODoc
{
    private final String[] pages;

    public SODoc(String text)
    {
        pages = text.split("\f");
    }

    public int getNumPages()
    {
        return pages.length;
    }

    public boolean canPrint()
    {
        return pages.length > 0;
    }

    // A white page, 1.414 times as high as wide, showing the page's text wrapped at the margins.
    public Bitmap renderPage(int page, int width)
    {
        int height = width * 1414 / 1000;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(width / 30f);
        float margin = width / 15f;
        float line = paint.getTextSize() * 1.3f;
        float y = margin + line;
        for (String text : pages[page].split("\n"))
        {
            do
            {
                int n = Math.max(1, paint.breakText(text, true, width - 2 * margin, null));
                n = Math.min(n, text.length());
                canvas.drawText(text, 0, n, margin, y, paint);
                text = text.substring(n);
                y += line;
            }
            while (text.length() > 0 && y < height);
        }
        return bitmap;
    }
}
