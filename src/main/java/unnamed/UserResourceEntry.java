/*
 * Puzzle entry backed by a user file and identified by path, which also serves as its base name
 * and as the suffix of its owner name. It reports completion and solvability from flag bits, opens
 * its data through PuzzleLibrary, and picks between two names by language.
 */
package unnamed;

import android.text.TextUtils;

import com.mimeno.jcross.UApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UserResourceEntry extends BaseGame {
    public String path;

    @Override
    public final boolean isSpecial() {
        return true;
    }

    /**
     * Completed when bit 0x10 or bit 0x20 is set, so a flags value of 0x10 is completed but not
     * solvable.
     */
    @Override
    public final boolean isCompleted() {
        return (this.flags & 0x30) != 0;
    }
    
    @Override
    public final boolean isSolvable() {
        return (this.flags & 0x20) != 0;
    }

    /**
     * The title is stored as path, so changing it also changes the base name, the owner name and
     * the file that openStream opens.
     */
    @Override
    public final void setTitle(final String title) {
        this.path = title;
    }

    public final void copyFrom(final UserResourceEntry puzzle) {
        this.path = puzzle.path;
        this.name = puzzle.name;
        this.altName = puzzle.altName;
        this.label = puzzle.label;
        this.width = puzzle.width;
        this.height = puzzle.height;
        this.flags = puzzle.flags;
    }

    @Override
    public final InputStream openStream() throws IOException {
        // A null result from openUserFile is returned unchanged.
        final DataInputStream in = PuzzleLibrary.openUserFile(this.path);
        if (in == null) {
            return null;
        }

        try {
            // The leading int is read and discarded so that the caller starts reading after it. If
            // that read fails, the stream is closed before the exception propagates.
            in.readInt();
        } catch (final IOException e) {
            in.close();
            throw e;
        }
        return in;
    }

    @Override
    public final String getBaseName() {
        return this.path;
    }

    @Override
    public final FolderItem2 getProfile() {
        return FolderItem.userFolder;
    }

    @Override
    public final String getOwnerName() {
        return "usr:/" + this.path;
    }

    /**
     * With only one name present, that name is used; with neither, the result is Unknown. With
     * both, flag bit 0x00800000 forces the language to en. altName is chosen when the language is
     * en or differs from localizedLanguage, so name appears only when the language is not en and
     * equals localizedLanguage. For example, de with de gives name, and de with fr gives altName.
     */
    @Override
    public final String getDisplayName() {
        if (TextUtils.isEmpty(this.altName)) {
            return (TextUtils.isEmpty(this.name)) ? "Unknown" : this.name;
        }

        if (TextUtils.isEmpty(this.name)) {
            return this.altName;
        }

        final String lang = ((this.flags & 0x0080_0000) != 0) ? "en" : UApp.instance.getLanguage();
        return (CommonUtils.equalsOrBothEmpty(lang, "en") || !CommonUtils.equalsOrBothEmpty(lang, UApp.instance.localizedLanguage)) ? this.altName : this.name;
    }

    /**
     * Picks the title by the same rule as getDisplayName and puts the other name in subtitle when
     * both names exist; otherwise subtitle is null.
     */
    @Override
    public final void fillLabel(final DisplayTitle out) {
        if (TextUtils.isEmpty(this.altName)) {
            out.title = (TextUtils.isEmpty(this.name)) ? "Unknown" : this.name;
            out.subtitle = null;
        }
        else if (TextUtils.isEmpty(this.name)) {
            out.title = this.altName;
            out.subtitle = null;
        }
        else {
            final String lang = ((this.flags & 0x0080_0000) != 0) ? "en" : UApp.instance.getLanguage();
            if (CommonUtils.equalsOrBothEmpty(lang, "en") || !CommonUtils.equalsOrBothEmpty(lang, UApp.instance.localizedLanguage)) {
                out.title = this.altName;
                out.subtitle = this.name;
            }
            else {
                out.title = this.name;
                out.subtitle = this.altName;
            }
        }
    }
}
