/*
 * Shows a PDF inside a fragment by reading the whole file at getUri() into memory and handing the
 * bytes to a PDFView that opens at page 0 with swiping enabled. The "format" argument is parsed
 * into a DocumentType when the fragment is created. The close button finishes the host activity.
 * The load and page-change callbacks are registered with the viewer but do nothing.
 */
package com.ralvadex.cloak.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.LogUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.IOException;

public class PdfFragment extends ViewerFragment implements OnLoadCompleteListener, OnPageChangeListener, View.OnClickListener
{

    private ImageButton mDone;
    private PDFView mPdfView;

    public PdfFragment() {
        super();
    }

    private DocumentTypeHelper.DocumentType mFormat;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        String format = getArguments().getString("format");
        // The "format" argument must be the exact name of a DocumentType constant: Enum.valueOf
        // throws IllegalArgumentException for any other name and NullPointerException when the
        // argument is missing.
        mFormat = DocumentTypeHelper.DocumentType.valueOf(format);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LogUtil.getTag(), "In PdfFragment onCreateView");
        // With no container no layout is inflated, so mPdfView and mDone stay null and no file is
        // read.
        if (container == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.pdf_viewer, container, false);
        mPdfView = (PDFView) v.findViewById(R.id.pdf_content);
        mDone = (ImageButton)v.findViewById(R.id.bt_close);
        // Clicks on the close button reach onClick below, which checks for this same id.
        mDone.setOnClickListener(this);

        try {
            // The whole file is read into a byte array before rendering. On IOException the layout
            // is still returned, with an empty PDFView, and a short message is shown.
            byte[] bytes = FileUtil.getFileBytes(getContext(), getUri());
            mPdfView.fromBytes(bytes)
                    .defaultPage(0)
                    .enableSwipe(true)
                    .onLoad(this)
                    .onPageChange(this)
                    .load();

            Log.d(LogUtil.getTag(), "PDF file loaded.");
        } catch (IOException e) {
            Log.e(LogUtil.getTag(), "IOException in PdfFragment, from getFileBytes", e);
            Toast.makeText(getContext(), "Unable to open the file.", Toast.LENGTH_LONG).show();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_close) {
            // Closing finishes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    }

    /**
     * Required by OnLoadCompleteListener, which is registered through onLoad(this); nothing
     * happens when loading ends.
     */
    @Override
    public void loadComplete(int nbPages) {
    }

    /**
     * Required by OnPageChangeListener, which is registered through onPageChange(this); page
     * changes are not tracked.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {
    }

}
