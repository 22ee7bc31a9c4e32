package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.jcross.g.Pages;

import java.util.ArrayList;

/**
 * One expandable section of the quest archive (Pages.PageQuestArchive): its header, its card holder and the quests
 * whose cards are made when it is first opened. A tap on the header opens or closes it. (The original used three
 * mixed classes for this: VariantHolder 1 for the holder, DispatchRunnable2 9 to fill it, MultiClickListener 6 for
 * the header.)
 */
public final class ArchiveSection implements View.OnClickListener, Runnable {
    public final Pages.PageQuestArchive page;
    public final LayoutInflater inflater;
    public final ScrollView scroll;
    public final ViewGroup header;
    public final TextView title;
    public final ViewGroup content;
    public final ArrayList<Quest> quests = new ArrayList<>();

    public ArchiveSection(Pages.PageQuestArchive page, LayoutInflater inflater, ScrollView scroll, ViewGroup header,
                          TextView title, ViewGroup content) {
        this.page = page;
        this.inflater = inflater;
        this.scroll = scroll;
        this.header = header;
        this.title = title;
        this.content = content;
    }

    /** Makes the cards of the quests not shown yet. */
    @Override
    public void run() {
        for (Quest quest : quests) {
            GuildScreen.addQuestCard(page.activity, null, page, inflater, page.density, content, quest, null, false, true,
                    null, true, false);
        }
        quests.clear();
    }

    @Override
    public void onClick(View v) {
        if (page.isAnimating()) {
            return;
        }
        boolean expand = content.getVisibility() != View.VISIBLE;
        GuildScreen.animateSection(scroll, page.host, page.controller, header, content, expand,
                !expand || quests.isEmpty() ? null : this);
    }
}
