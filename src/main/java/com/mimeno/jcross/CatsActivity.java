/*
 * Lists the puzzle catalog on the start screen, either as one flat list or as two folders
 * (black-and-white and colored) plus optional continue and special rows. onCreate loads the shared
 * catalog, builds the top-level rows and sorts each unlocked, visible puzzle into a folder. If a
 * started puzzle was recorded, it opens MapsActivity at once instead. onStart builds or refreshes
 * the list and the progress shown in the action bar. Every change of mode or open folder goes
 * through selectGroup, which redraws the list and recounts progress together.
 */
package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mimeno.views.TitleTextView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class CatsActivity extends ThemedActivity
{
    /**
     * Taken from UApp in onCreate; it stays null if onCreate aborts early, which is why
     * updateProgress and updateCollapseMenu check it.
     */
    PuzzleCatalog   catalog;
    private View    rootView;
    private View    progressView;
    private TiledBackground background;
    boolean         showNames;
    /**
     * True shows folders instead of the flat puzzle list; the value is persisted under
     * "CATS_COLLAPSED".
     */
    boolean collapsed;
    /**
     * Set by openMap and cleared in onResume, so taps that arrive before the map screen takes over
     * are ignored by onClickItemBtn.
     */
    private boolean launchingMap;
    /**
     * Set when onCreate jumps straight into a started puzzle, so onStart skips building the list;
     * onStop clears it so the next start builds the list normally.
     */
    private boolean resumingPuzzle;
    /**
     * Index into groups of the open folder, or -1 for none; it only matters while collapsed.
     */
    int selectedGroup = -1;
    private CatsAdapter adapter;
    SavedGame continuePuzzle = null;

    /**
     * selectGroup stores pg.index and later uses it to index this array, so a group's index must
     * match its position.
     */
    PuzzleGroup groups[] = new PuzzleGroup[] {
        new PuzzleGroup(0, R.string.blackAndWhitePuzzles, R.drawable.ic_folder),
        new PuzzleGroup(1, R.string.coloredPuzzles, R.drawable.ic_folder_color),
    };
    
    /**
     * Top-level rows shown while collapsed with no folder open: the two groups first, then the
     * continue and special entries when they exist.
     */
    ArrayList<Object> items = new ArrayList<Object>();
    
    /**
     * Expanded mode counts every catalog puzzle, including locked and hidden ones; collapsed with
     * no folder open counts the top-level rows (two to four); an open folder counts its filtered
     * puzzles. Example: collapsed, continue entry present, no special entry gives 3.
     */
    final int getItemCount() {
        if (!collapsed) {
            return catalog.puzzles.size();
        }
        else if (selectedGroup == -1) {
            return items.size();
        }
        else {
            return groups[selectedGroup].puzzles.size();
        }
    }
    
    // The "continue" row is only shown outside of an opened group
    final int getContinueCount() {
        // Expanded mode always qualifies, because selectedGroup is not checked there.
        return ((!collapsed) || (selectedGroup == -1)) && (continuePuzzle != null) ? 1 : 0;
    }
    
    final int getHeaderCount() {
        return 0;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        applyScreenSettings();
        
        // On abort, catalog stays null and the folders stay empty.
        if (shouldAbortCreate()) {
            return;
        }
        
        catalog = UApp.instance.catalog;
        
        collapsed = UApp.instance.getBool("CATS_COLLAPSED", true);
        
        items.add(groups[0]);
        items.add(groups[1]);

        ContinueEntry contEntry = catalog.getContinueEntry();
        if (contEntry != null) {
            items.add(contEntry);
        }
        
        SpecialEntry specEntry = catalog.getSpecialEntry();
        if (specEntry != null) {
            items.add(specEntry);
        }
        
        // Locked or hidden puzzles go into neither folder, so folder counts and folder progress
        // leave them out.
        for(Puzzle puz : catalog.puzzles) {
            if (puz.isLocked() || puz.isHidden()) {
                continue;
            }
            if (puz.colored) {
                groups[1].puzzles.add(puz);
            }
            else {
                groups[0].puzzles.add(puz);
            }
        }
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once here; onCreateOptionsMenu installs it in the action bar, and
        // updateProgress writes into it.
        progressView = inflater.inflate(R.layout.actbar_progr, null);
        // Returns early until the menu exists; onCreateOptionsMenu calls it again.
        updateCollapseMenu();
        
        String sp_puz = UApp.instance.getStr("started_puzzle", "");
        // A recorded started puzzle that has a category opens its map directly, without the
        // continue flag.
        if (!TextUtils.isEmpty(sp_puz)) {
            SavedGame sg = UApp.instance.catalog.findGame(sp_puz);
            if ((sg != null) && (sg.category != null)) {
                resumingPuzzle = true;
                openMap(sg.category.name, false);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        applyScreenSettings();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        applyScreenSettings();      
        updateSettings();
        
        // While jumping into a started puzzle, the list is not built at all.
        if (!resumingPuzzle)
        {
            showNames = UApp.instance.getBool("show_names", true);
            
            ActionBar bar = getSupportActionBar();
            
            if (bar != null) {
                TitleTextView tv = new TitleTextView(this);
                tv.setText(getString(R.string.app_name));
                bar.setCustomView(tv);
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
            }
            
            // Re-read on each start, so a puzzle solved in the meantime drops out of the continue
            // row.
            continuePuzzle = null;
            String cp = UApp.instance.getStr("CONTINUE_PUZZLE", "");
            if (!TextUtils.isEmpty(cp)) {
                SavedGame sg = UApp.instance.catalog.findGame(cp);
                if ((sg != null) && (sg.category != null) && (!sg.isSolved())) {
                    continuePuzzle = sg;
                }
            }
            
            // The first start creates the layout, background and adapter; later starts reload the
            // background released in onStop and refresh the existing adapter.
            if (adapter == null) {
                setContentLayout(R.layout.activity_cats, true);
                background = new TiledBackground(this, R.drawable.linen_dark, R.drawable.pine_r);                
                rootView = findViewById(R.id.root);
                rootView.setBackgroundDrawable(background);
                ListView lv = (ListView) findViewById(R.id.listCats);
                adapter = new CatsAdapter(this, this);
                lv.setAdapter(adapter);
            }
            else {
                background.reload(this);
                adapter.notifyDataSetChanged();
            }
    
            updateProgress();
            styleViews(rootView);
        }
    }
    
    @Override
    protected void onStop()
    {
        resumingPuzzle = false;
        if (background != null) {
            background.release();
        }
        super.onStop();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Returning from the map screen makes clicks work again.
        launchingMap = false;
    }
    
    private void updateProgress()
    {
        if (catalog == null) {
            return;
        }
        
        int total = 0, complete = 0;
        // With a folder open, only that folder's puzzles count; otherwise the whole catalog
        // counts, minus locked and hidden puzzles.
        ArrayList<Puzzle> list = (collapsed && (selectedGroup != -1)) ? groups[selectedGroup].puzzles : catalog.puzzles;
        for (Puzzle puz : list) {
            if (puz.isLocked() || puz.isHidden()) {
                continue;
            }
            total += puz.getCount();
            complete += puz.getSolvedCount();
        }

        // An empty total is never done, so it shows 0 / 0 and 0% rather than the done image.
        boolean done = (total != 0) && (complete >= total);
        
        TextView panelText = (TextView) findViewById(R.id.textNSolved);
        if (panelText != null) {
            panelText.setText(complete + " / " + total);
        }
        
        View imgDone = progressView.findViewById(R.id.imgDone);
        View groupProgr = progressView.findViewById(R.id.groupProgr);
        
        imgDone.setVisibility(done ? View.VISIBLE : View.GONE);
        groupProgr.setVisibility(done ? View.GONE : View.VISIBLE);
        if (!done) {
            // Integer division truncates: 37 solved of 120 gives 3700 / 120 = 30%, while the bar
            // gets 0.308.
            int percent = total == 0 ? 0 : Math.min(complete * 100 / total, 99);
            float progr = total == 0 ? 0 : (float) complete / (float) total;
            TextView pProgrText = (TextView) progressView.findViewById(R.id.textProgr);
            View    pProgr = progressView.findViewById(R.id.progress);
            View    pProgrBk = progressView.findViewById(R.id.progressBk);
            
            pProgrText.setText(String.format("%d%%", percent));
            setProgressBar(pProgr, pProgrBk, progr);
        }
    }
    
    private void updateCollapseMenu()
    {
        if ((catalog == null) || (optionsMenu == null)) {
            return;
        }
        MenuItem ci = optionsMenu.findItem(R.id.action_mode_collapse);
        // The two items are shown in opposite states, so exactly one is visible; either one flips
        // the mode.
        ci.setVisible(collapsed);        
        MenuItem ne = optionsMenu.findItem(R.id.action_mode_expand);
        ne.setVisible(!collapsed);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        inflateMenu(R.menu.cats, menu);
        
        updateCollapseMenu();
        menu.findItem(R.id.action_help).setVisible(true);

        MenuItem pi = menu.findItem(R.id.itemProgr);
        android.support.v4.view.MenuItemCompat.setActionView(pi, progressView);
                
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
                
            case R.id.action_help:
                showLegend();
                return true;
                
            case R.id.action_mode_expand:
            case R.id.action_mode_collapse:
                // Toggling persists the new mode and closes any open folder.
                collapsed = !collapsed;
                UApp.instance.putBool("CATS_COLLAPSED", collapsed);
                updateCollapseMenu();
                selectGroup(-1);
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private void showLegend()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dlg_legend, null);
        
        styleViews(root);
        
        LegendDialog legendDlg = new LegendDialog(this, this);
        UApp.setupDialog(legendDlg, true);
        
        legendDlg.setContentView(root);
        
        legendDlg.show();
    }
    
    private void openMap(String pname, boolean cont)
    {
        // Set before startActivity, so a second tap cannot launch the map screen again.
        launchingMap = true;
        
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("com.mimeno.jcross.cur_cat", pname);
        if (cont) {
            intent.putExtra("com.mimeno.jcross.continue_map", true);
        }

        startActivity(intent);
    }
    
    @Override
    public void onBackPressed()
    {
        // With a folder open, back returns to the top level first; a second back finishes the
        // activity.
        if (collapsed && (selectedGroup != -1)) {
            selectGroup(-1);
        }
        else {
            finish();
        }
    }
    
    /**
     * Changing the folder always refreshes the list and the progress together, so the counts match
     * the shown rows.
     */
    private void selectGroup(int index)
    {
        selectedGroup = index;
        adapter.notifyDataSetChanged();
        updateProgress();
    }
    
    public void onClickItemBtn(View view)
    {
        if (launchingMap) {
            return;
        }

        // The tag's type picks the action: a PuzzleGroup opens that folder, a SavedGame resumes
        // the continue puzzle, a String is a category name.
        Object tag = view.getTag();        
        if (tag instanceof PuzzleGroup) {
            PuzzleGroup pg = (PuzzleGroup) tag;
            selectGroup(pg.index);
        }
        else if (tag instanceof SavedGame) {
            // The target comes from continuePuzzle, not from the tag.
            openMap(continuePuzzle.category.name, true);
        }
        else if (tag instanceof String) {
            
            String pname = (String) tag;
            // Until "show_names_asked" is set, a yes/no dialog comes first, and both buttons
            // receive the same action r.
            boolean asked = UApp.instance.getBool("show_names_asked", false);
            final Runnable r = new ShowNamesAction(this, asked, pname);
            if (asked)
            {
                r.run();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.show_names) + "?");
                builder.setPositiveButton(R.string.Yes, new YesClickListener(this, r));
                builder.setNegativeButton(R.string.No, new NoClickListener(this, r));
                UApp.showDialog(builder);
            }
        }            
    }
    
    public void onClickSmallRightBtn(View view)
    {
    }
    
    public void onClickCtxMenu(View view)
    {
    }
}
