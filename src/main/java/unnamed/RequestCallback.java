package unnamed;

import android.view.View;

import com.mimeno.jcross.g.PageHall;

/**
 * The answer to the guild hall's ranking request (kind 4, PageHall.initView): the lists are read (PageHall.loadTopData)
 * or the error is shown; target is the page, view its waiting spinner. (CronetUploadSink, a library internal, names
 * the same class for its upload's callback.)
 */
public class RequestCallback extends ResultCallback2 {
    public final Object target;
    public final int kind;
    public final View view;

    public RequestCallback(Object target, int kind, View view) {
        this.target = target;
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        PageHall page = (PageHall) target;
        if (page.request != task) {
            return;
        }
        page.request = null;
        page.loading = 0;
        view.clearAnimation();
        view.setVisibility(View.GONE);
        if (page.isClosed()) {
            return;
        }
        int code = result == NetTask.STATUS_OK ? page.loadTopData(data, true) : result;
        if (code != NetTask.STATUS_OK && !NetTask.isCancelCode(code)) {
            page.msgText.setText(NetTask.formatError(page.activity, text, code));
            page.msgText.setVisibility(View.VISIBLE);
        }
        page.adapter.notifyDataSetChanged();
    }
}
