/*
 * Sends a session's document to Android's PrintManager through an anonymous PrintDocumentAdapter.
 * On layout the adapter reports the page count; on write it renders each page to a bitmap and
 * draws it into a PrintedPdfDocument. A static printing flag makes print return at once while a
 * job is pending. The flag is set from the result of PrintManager.print and cleared by onFinish or
 * setPrinting.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.graphics.pdf.PdfDocument;

import com.artifex.solib.SODoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Prints a document's pages through Android's print framework, one job at a time.
public class PrintHelperPdf
{
    /**
     * The flag is static, so it is shared by every caller and every print job.
     */
    private static boolean printing;

    public static void setPrinting(boolean value)
    {
        printing = value;
    }

    public static void print(final Context context, SODocSession session)
    {
        if (printing)
            return;
        final SODoc doc = session.getDoc();
        final String name = new File(session.getPath()).getName();
        PrintManager manager = (PrintManager)context.getSystemService(Context.PRINT_SERVICE);
        // printing becomes true only when print returns a job.
        printing = manager.print(name, new PrintDocumentAdapter()
        {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras)
            {
                // The attributes are kept because onWrite builds the PDF with this media size.
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(doc.getNumPages()).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback)
            {
                PrintedPdfDocument pdf = new PrintedPdfDocument(context, attributes);
                // Every page is written whatever range was asked for, and the result reports
                // ALL_PAGES to match.
                for (int i = 0; i < doc.getNumPages(); i++)
                {
                    PdfDocument.Page page = pdf.startPage(i);
                    Bitmap b = doc.renderPage(i, page.getInfo().getPageWidth());
                    // The bitmap is only ever scaled down to fit the page height. For example, a
                    // 1000 px tall bitmap on an 842 point page is scaled by 0.842.
                    float scale = Math.min(1f, (float)page.getInfo().getPageHeight() / b.getHeight());
                    page.getCanvas().scale(scale, scale);
                    page.getCanvas().drawBitmap(b, 0, 0, null);
                    pdf.finishPage(page);
                }
                try
                {
                    pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
                catch (IOException e)
                {
                    callback.onWriteFailed(e.getMessage());
                }
                // The PDF is closed whether writing succeeded or failed.
                pdf.close();
            }

            @Override
            public void onFinish()
            {
                printing = false;
            }
        }, null) != null;
    }
}
