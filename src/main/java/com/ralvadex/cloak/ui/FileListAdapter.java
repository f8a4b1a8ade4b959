/*
 * Turns each CloakFile cursor row into a list item with a preview or type icon, a cloak badge,
 * names, a line with creation time and size, and a hidden progress bar. newView inflates a row
 * once and tags it with a ViewHolder. bindView reuses that holder, reads the row into a CloakFile
 * and stores it back in the holder, so FileFragment's context menu can act on the entity behind
 * the row.
 */
package com.ralvadex.cloak.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.io.File;

public class FileListAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;

    public FileListAdapter(Context context, Cursor c) {
        // The third argument turns on auto-requery, so the adapter refreshes the cursor when its
        // data reports a change.
        super(context, c, true);
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * View lookups happen once per inflated row. The file field is replaced on every bind, so it
     * matches the row currently shown.
     */
    public static class ViewHolder {
        TextView name;
        TextView path;
        TextView description;
        ImageView image;
        ImageView cloakIcon;
        ProgressBar fileProgressBar;

        CloakFile file;

        ViewHolder(View row) {
            name = row.findViewById(R.id.name);
            path = row.findViewById(R.id.path);
            description = row.findViewById(R.id.description);
            image = row.findViewById(R.id.icon);
            cloakIcon = row.findViewById(R.id.cloak_icon);
            fileProgressBar = row.findViewById(R.id.fileProgressBar);
        }
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) row.getTag();
        // A new CloakFile is read from the cursor's current position on every bind.
        final CloakFile fileEntity = (CloakFile) new CloakFile().fromCursor(context, cursor);

        Log.d(LogUtil.getTag(), "Has file: " + JsonUtil.toJsonString(fileEntity));

        // The original name is shown as the title and picks the fallback icon.
        String originalName = fileEntity.originalName.get();
        boolean loadedImage = false;

        // A preview is used only if its path is set, the file exists and BitmapFactory decodes it;
        // any failure falls through to the type icon.
        String previewPath = fileEntity.preview.get();
        if (!TextUtils.isEmpty(previewPath)) {
            Log.d(LogUtil.getTag(), "Loading thumbnail from: " + previewPath);
            File preview = new File(previewPath);
            if (preview.exists()) {
                Log.d(LogUtil.getTag(), "Decoding to bmp from: " + preview.getAbsolutePath());
                Log.d(LogUtil.getTag(), "Decoding image of size: " + preview.length());
                Bitmap image = BitmapFactory.decodeFile(preview.getAbsolutePath());
                if (image != null) {
                    holder.image.setImageBitmap(image);
                    loadedImage = true;
                } else {
                    Log.d(LogUtil.getTag(), "Decoded image was empty.");
                }
            } else {
                Log.w(LogUtil.getTag(), "Thumbnail doesn't exist at: " + preview.getAbsolutePath());
            }
        }
        if (!loadedImage) {
            Log.d(LogUtil.getTag(), "No preview. set file icon instead: " + originalName);
            DocumentTypeHelper.DocumentType dt = DocumentTypeHelper.getDocumentTypeByExtension(originalName);
            Log.d(LogUtil.getTag(), "Document type dt: " + dt.toString());
            int icon = DocumentTypeHelper.getResourceForDocumentType(dt, true);
            Log.d(LogUtil.getTag(), "Document resource icon: " + icon);
            holder.image.setImageResource(icon);
        }

        // INVISIBLE rather than GONE keeps the badge's space, so names line up across cloaked and
        // plain rows.
        final int visibility = fileEntity.isCloakFile.isTrue()
                ? View.VISIBLE
                : View.INVISIBLE;
        holder.cloakIcon.setVisibility(visibility);
        holder.name.setText(originalName);
        holder.path.setText(FileUtil.basename(fileEntity.path.get()));
        holder.file = fileEntity;
        // units of file size
        int[] units = {0,
                R.string.size_bytes,
                R.string.size_kb,
                R.string.size_mb,
                R.string.size_gb,
                R.string.size_tb,
                R.string.size_pb
        };
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.created)).append(" : ");
        if (fileEntity.createdAt.get() != null) {
            sb.append(TextUtil.getFormattedTime(context, fileEntity.createdAt.get()));
            sb.append(' ');
        }
        sb.append(context.getString(R.string.size)).append(" : ");
        long size = fileEntity.size.orElse(0L);
        // Index 0 of units is never used: counting starts at bytes and moves up one unit for each
        // divide by 1024. For 5,000,000 bytes, 5,000,000 >> 10 = 4882, then 4882 >> 10 = 4, giving
        // index 3, so "4" with size_mb. Exactly 1024 stays "1024" bytes because the test is
        // strictly greater.
        int unitIndex = 1;
        while (size > 1024) {
            size >>= 10;
            unitIndex++;
        }
        sb.append(size).append(" ").append(context.getString(units[unitIndex]));
        holder.description.setText(sb.toString());
        // Rows are recycled, so the bar is hidden again on each bind; FileFragment shows it when
        // an uncloak starts on that row.
        holder.fileProgressBar.setMax(100);
        holder.fileProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // parent supplies layout params, while false leaves attaching the row to the list.
        View row = mInflater.inflate(R.layout.file_list_item, parent, false);
        row.setTag(new ViewHolder(row));
        return row;
    }
}
