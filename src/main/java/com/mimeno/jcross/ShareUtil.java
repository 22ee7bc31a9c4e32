package com.mimeno.jcross;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.gfx.Logger;

import com.mimeno.util.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.CommonUtils;
import unnamed.HermeticOverrides;
import unnamed.PuzzleLibrary;
import unnamed.UserResourceEntry;

public abstract class ShareUtil {

    // shared files older than 12 hours are deleted
    private static final long expirationMs = 12 * 60 * 60 * 1000;

    /**
     * Never creates the share dir. Only regular files named "img_*" or "*.ujc" are removed once
     * they are older than the expiry, which is 12*60*60*1000 = 43,200,000 ms and still fits in int
     * arithmetic. Failed deletes are ignored.
     */
    public static void clearOldShareFiles(Context ctx) {
        File dir = getShareDir(false); // delete only
        if (dir == null)
            return;
        String[] files = dir.list();
        if (files == null)
            return;

        for (String filename: files) {
            if (!filename.startsWith("img_") && !filename.endsWith(".ujc"))
                continue; // unknown file

            File file = new File(dir, filename);
            if (!file.isFile())
                continue;

            long timeSinceLastModified = System.currentTimeMillis() - file.lastModified();
            if (timeSinceLastModified > expirationMs)
                file.delete();
        }
    }

    /** returns null, if could not save image */
    public static Uri saveShareImage(Context ctx, BaseGame ml, Bitmap bitmap, boolean png) {
        // The name depends only on the puzzle, for example "img_<baseName>.png", so sharing the
        // same puzzle again overwrites the earlier file.
        String name = "img_" + ml.getBaseName();
        final boolean keepQuality = png;
        name += keepQuality ? ".png" : ".jpg";

        final File dir = getShareDir(true);
        if (dir == null)
            return null;

        File file = new File(dir, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so its quality value has no effect. JPEG uses quality 90. The
            // return value of compress is not checked.
            bitmap.compress(keepQuality ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, keepQuality ? 100 : 90, fos);
            fos.close();
        } catch (IOException e) {
            file = null;
        }
        // The bitmap is recycled whether or not saving worked, so callers must not use it
        // afterwards.
        bitmap.recycle();

        if (file == null)
            return null;

        Uri uri = null;
        try {
            // The authority must match the declared FileProvider, and the file must lie under a
            // path it exposes. Otherwise the call throws and null is returned.
            uri = FileProvider.getUriForFile(ctx, "com.mimeno.jcross.fp", file);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            UApp.instance.reportError(ex, false);
        }
        return uri;
    }

    /**
     * The writing mode needs writable storage and creates the single "shared" subfolder. The
     * reading mode never creates it. Both return null if the folder is missing.
     */
    static File getShareDir(boolean writing) {
        if (writing) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return null;
        } else if (!Environment.getExternalStorageState().startsWith(Environment.MEDIA_MOUNTED))
            return null;

        File base = null; // in android/data/app/files
        try {
            base = UApp.instance.getExternalFilesDir(null);
        } catch (Exception e) {}
        if (base == null)
            return null;

        File dir = new File(base, "shared");
        if (writing)
            dir.mkdir();
        return dir.exists() && dir.isDirectory() ? dir : null;
    }

    /**
     * True only means the chooser was launched, not that anything was actually shared.
     */
    public static boolean shareFile(Context ctx, File file, String mimeType) {
        Uri uri = null;
        try {
            uri = FileProvider.getUriForFile(ctx, "com.mimeno.jcross.fp", file);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            uri = null;
        }
        if (uri == null) {
            return false;
        }

        Logger.log("share path: " + uri.toString());
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeType);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // FLAG_GRANT_READ_URI_PERMISSION can be specified in the intent we use to start the activity, or if using Context.startActivity() there is the corresponding input URI to grant access to:
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent chooserIntent = Intent.createChooser(share, null);
        try {
            ctx.startActivity(chooserIntent);
        } catch (ActivityNotFoundException e) {
            UApp.showToastRes(ctx, StringIds2.noShareApp, false);
            return false;
        }
        UApp.instance.logEvent("share_ujc");
        return true;
    }

    public static boolean shareImage(final BaseActivity activity, BaseGame ml, Bitmap bitmap) {
        // Old files are removed first so the share folder does not keep growing.
        clearOldShareFiles(activity);

        // The shared copy: saveShareImage recycles what it saves.
        final Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);

        if (newBitmap == null)
            return false;

        // Always saved as PNG to match the "image/png" type set below.
        final Uri bmpUri = saveShareImage(activity, ml, newBitmap, true);
        if (bmpUri == null) { // could not save image
            return false;
        }

        Logger.log("share path: " + bmpUri.toString());

        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, bmpUri);
        // FLAG_GRANT_READ_URI_PERMISSION can be specified in the intent we use to start the activity, or if using Context.startActivity() there is the corresponding input URI to grant access to:
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent chooserIntent = Intent.createChooser(share, null);
        try {
            activity.startActivity(chooserIntent);
        } catch (ActivityNotFoundException e) {
            UApp.showToastRes(activity, StringIds2.noShareApp, false);
            return false;
        }
        UApp.instance.logEvent("share_image");
        return true;
    }

    /**
     * Random puzzles skip the author prompt and are shared with a null name. Otherwise the name
     * field is pre-filled with the last name used, or else the logged-in session name.
     */
    public static void promptAndShare(final BaseActivity activity, final UserResourceEntry p) {
        if (Util.isEmptyString(p.path))
            return;

        final MessageDialog dialog = new MessageDialog(activity);
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = vi.inflate(LayoutIds.shareDialog, null);
        final String msg = activity.getString(StringIds2.shareMessage) + '\n' + p.getDisplayName();
        ((TextView)contentView.findViewById(ViewIds.shareMessage)).setText(msg);
        final EditText et = ((EditText)contentView.findViewById(ViewIds.shareAuthorName));
        final InputFilter filter = new unnamed.UsernameFilter();
        et.setFilters(new InputFilter[] {filter});
        String name = UApp.instance.getStringPref("LAST_SHARE_AUTHOR_NAME", null);
        if (Util.isEmptyString(name) && HermeticOverrides.isLoggedIn())
            name = HermeticOverrides.getSessionName();
        if (!Util.isEmptyString(name))
            et.append(name);

        // Replaces the text between the first opening bracket and the last closing one with the
        // detail string. Either "(" ")" or the 0xff08/0xff09 pair is accepted. For example, "A (x)
        // B" becomes "A (" + detail + ") B". Without a closing bracket after the opening one, the
        // text is left unchanged.
        String restrictiveText = activity.getString(StringIds2.shareLicense);
        int begin = restrictiveText.indexOf('(');
        if (begin == -1)
            begin = restrictiveText.indexOf((char) 0xff08);

        if (begin != -1) {
            int end = restrictiveText.lastIndexOf(restrictiveText.charAt(begin) == 0xff08 ? 0xff09 : ')');
            if (end > begin) {
                final String histogramExplain = activity.getString(StringIds2.shareLicenseDetail);
                String display = restrictiveText.substring(0, begin + 1);
                display += histogramExplain;
                display += restrictiveText.substring(end);
                restrictiveText = display;
            }
        }
        ((TextView)contentView.findViewById(ViewIds.shareLicense)).setText(restrictiveText);

        dialog.addButtonRes(StringIds2.cancel, null);
        dialog.addButtonView(activity.getString(StringIds2.share), 0, false, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An empty name is allowed. A non-empty one must pass isValidName, or the dialog
                // stays open. The name, even an empty one, is saved before sharing.
                String name = et.getText().toString().trim();
                if (!Util.isEmptyString(name) && !HermeticOverrides.isValidUsername(name)) {
                    MessageDialog.createFromResource(activity, StringIds2.invalidName);
                    return;
                }
                dialog.dismiss();
                UApp.instance.putStringPref("LAST_SHARE_AUTHOR_NAME", name);
                shareAsAuthor(activity, p, name);
            }
        });
        dialog.addContentView(contentView, 1, false);
        dialog.show(true);
    }

    /**
     * The file is named after p.path plus ".ujc" inside the share folder. Sharing stops if
     * importUserFile reports failure.
     */
    public static boolean shareAsAuthor(BaseActivity activity, UserResourceEntry p, String name) {
        clearOldShareFiles(activity);
        if (Util.isEmptyString(p.path))
            return false;
        final String fileName = p.path + ".ujc";

        final File dir = getShareDir(true);
        if (dir == null)
            return false;
        final File file = new File(dir, fileName);
        if (!importUserFile(file, p, name))
            return false;
        return shareFile(activity, file, "application/ujc");
    }

    /**
     * Writes a user puzzle and its data into a map file.
     * @param outFile destination file; deleted on failure
     * @param userPuzzle the user puzzle to copy
     * @param groupId written as the third string (the sharer's name; null for none)
     * @return true if successful, false on error
     */
    static boolean importUserFile(File outFile, UserResourceEntry userPuzzle, String groupId) {
        // Fails before outFile is touched when the puzzle has no path or its bytes cannot be read.
        if (Util.isEmptyString(userPuzzle.path)) return false;

        byte[] data = PuzzleLibrary.readUserFile(userPuzzle.path);
        if (data == null) return false;

        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            DataOutputStream dos = new DataOutputStream(fos);

            try {
                // Header: magic number, version, reserved.
                dos.writeInt(444714309);  // signature
                dos.writeInt(1);  // version
                dos.writeInt(0);

                // Puzzle metadata.
                dos.writeInt(0x00000030 | (userPuzzle.flags & 0xFFFFFF));
                dos.writeInt(userPuzzle.isPremultiplied() ? 1 : 0);
                dos.writeInt(userPuzzle.width & 0xFF);
                dos.writeInt(userPuzzle.height & 0xFF);

                // Strings: name, alternative name, the given id (the sharer's name), empty string.
                CommonUtils.writeShortString(dos, userPuzzle.name);
                CommonUtils.writeShortString(dos, userPuzzle.altName);
                CommonUtils.writeShortString(dos, groupId == null ? "" : groupId);
                CommonUtils.writeShortString(dos, "");

                // Data section.
                dos.writeInt(0);
                dos.writeInt(data.length);
                dos.write(data);
                dos.writeInt(0);

                dos.flush();
            } finally {
                // Closing dos also closes fos.
                dos.close();
            }

            Logger.log("user map copied: " + outFile.getPath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            UApp.instance.reportError(e, false);

            // Clean up partial file on failure.
            outFile.delete();
            return false;
        }
    }
}
