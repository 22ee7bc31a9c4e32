package unnamed;

import com.mimeno.jcross.g.Pages;

/**
 * The projects page's tasks: 0 is the one-second tick of the project timer, 1 refreshes the page
 * after a project was chosen or invested in, 2 hides the finished-project mark.
 */
public final class ProjectsRunnable implements Runnable {
    public final Pages.PageProjects page;
    public final int kind;

    public ProjectsRunnable(Pages.PageProjects page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (page.isClosed()) {
            return;
        }
        switch (kind) {
            case 0:
                page.updateProjectState();
                break;
            case 1:
                page.updateProjectState();
                page.updateLevel();
                page.updateInvests(false);
                page.updateProgressText();
                page.refreshCurrentProject();
                page.refreshCompletedProjects();
                break;
            default:
                page.recycleView.setVisibility(android.view.View.GONE);
                break;
        }
    }
}
