/*
 * Routes clicks from several unrelated dialogs and screens through one listener: the action code
 * chosen at construction selects a branch of onClick. Four untyped slots carry that branch's
 * objects, and the branch casts them back to their real types when the click arrives. The branches
 * hand quest resources in, split an item between the depository cache and the inventory, invest in
 * the guild project, confirm a multiple choice list, start Play Games sign-in, upload a puzzle
 * image, share under an author name, and switch between two tabs. The slots must be filled in the
 * layout the chosen branch casts, or onClick throws ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;

public final class ActionClickListener3 implements View.OnClickListener
{
  /**
   * Arguments land in the slots out of order: the first goes to secondary, the second to tertiary,
   * the third to extra and the fourth to primary. Callers must pass them in that order for the
   * branch they pick.
   */
  public ActionClickListener3(Object object, Object object2, Object object3, Object object4, int i) {
    this.action = i;
    this.secondary = object;
    this.tertiary = object2;
    this.extra = object3;
    this.primary = object4;
  }
  public final int action;
  public final Object primary;
  public final Object secondary;
  public final Object tertiary;
  public final Object extra;
  /** The hero panel's incrust button of a gear slot (ActionClickListener6 13): owner, slot, action. */
  public ActionClickListener3(Object owner, int slot, int i) {
    this.action = i;
    this.primary = owner;
    // The slot number is kept boxed in secondary, and tertiary and extra stay null.
    this.secondary = Integer.valueOf(slot);
    this.tertiary = null;
    this.extra = null;
  }

  public ActionClickListener3(MainActivity activity, View view, View view2, ByteSource runnable) {
    // The action is fixed at 4, the sign-in branch. Primary is the activity, secondary the view
    // disabled while signing in, tertiary the spinner view, and extra keeps the ByteSource.
    this.action = 4;
    this.primary = activity;
    this.secondary = view;
    this.tertiary = view2;
    this.extra = runnable;
  }

  public ActionClickListener3(Object object, Dialog dialog, Runnable runnable, GuildScreen guildScreen, int i) {
    // Fills the layout that the depository and investment branches cast: the dialog in tertiary,
    // the callback in extra, and the guild screen in secondary for sounds.
    this.action = i;
    this.primary = object;
    this.tertiary = dialog;
    this.extra = runnable;
    this.secondary = guildScreen;
  }

  @Override
  public final void onClick(View view) {
    switch(this.action){
      case 0: {
        // OK on a quest's resource requirement: a dialog lists the requirement; its OK
        // (ActionClickListener 17) hands the resources in when there are enough.
        Quest quest = (Quest) this.tertiary;
        GuildScreen guildScreen = (GuildScreen)this.secondary;
        // Nothing happens unless the screen has an activity and a dialog, the quest is enabled,
        // and the screen lets the click through for the key held in extra.
        if (guildScreen.activity == null || guildScreen.dialog == null || !quest.isEnabled() || !guildScreen.isClickAllowed(this.extra, true)) {
          return;
        }
        int itemsBit = quest.itemsBit;
        // An itemsBit of -1 means the quest has no such bit. Otherwise a set bit means the items
        // were already handed in, so the dialog is not shown again.
        if ((itemsBit != -1 && quest.hasBit(itemsBit))) {
          return;
        }
        View inflateLayout = ((LayoutInflater) ((Activity)this.primary).getSystemService("layout_inflater")).inflate(R.layout.guild_itm_quest_res_req, null);
        ((TextView) inflateLayout.findViewById(R.id.tvQuestCheckList)).setText(quest.buildDescription((Activity)this.primary, false, false, true, true));
        Dialog showDecoratedDialog = CustomDialog.showDecoratedDialog((Activity)this.primary, null, false, null, false, false, false, 0, inflateLayout, false, R.dimen.dlg_min_w, false, true, false, "drawable/guildbar");
        inflateLayout.findViewById(R.id.btnRRCancel).setOnClickListener(new DismissListener2(showDecoratedDialog, 5));
        View findViewById = inflateLayout.findViewById(R.id.btnRROk);
        // When the board lacks one set of the quest items, the dialog stays open with OK disabled
        // and only Cancel closes it.
        if (!BoardState.instance.hasEnoughResources(quest.items, 1)) {
          findViewById.setEnabled(false);
          return;
        }

        // The sound and the OK handler are set up only after the board is known to hold enough
        // resources.
        guildScreen.playSound(R.raw.combat, false);
        findViewById.setOnClickListener(new ActionClickListener(this, 17, showDecoratedDialog));
        return;
      }

      case 1: {
        // OK on the depository amount of an item (primary: the item and the amount to keep in the
        // depository; the rest of the item goes to the inventory), then extra runs.
        ((Dialog) this.tertiary).dismiss();
        BoardState boardState = BoardState.instance;
        ItemEntry choice = (ItemEntry) this.primary;
        int itemId = choice.item.itemId;
        int cacheAmount = choice.getCount();
        Inventory cacheStash = boardState.cache;
        Inventory inventory = boardState.inventory;
        // Items of category 19 are never moved.
        if (((Item2)BoardState.activeItemsById.get(Integer.valueOf(itemId))).category == 19) {
          return;
        }
        int inventoryCount = inventory.getCount(itemId);
        int cacheCount = cacheStash.getCount(itemId);
        int total = inventoryCount + cacheCount;
        // An unchanged cache amount, a negative one, or one larger than both stores hold together
        // is ignored.
        if (cacheAmount == cacheCount || cacheAmount < 0 || cacheAmount > total) {
          return;
        }
        // Whatever is not kept in the cache goes back to the inventory.
        int inventoryAmount = total - cacheAmount;
        ArrayList inArrayList = (ArrayList) inventory.entries;
        int size = inArrayList.size();
        int index = 0;
        ItemEntry tmpEntry = null;
        // Linear search for the first inventory entry with this item id. tmpEntry is reset to null
        // after each miss, so it is null after the loop when nothing matched.
        while (index < size) {
          ItemEntry o = (ItemEntry) inArrayList.get(index);
          index++;
          tmpEntry = o;
          if (tmpEntry.item.itemId == itemId) {
            break;
          }
          tmpEntry= null;
        }
        // A zero share removes the entry instead of keeping a zero count. A positive share updates
        // the found entry or adds a new one.
        if (inventoryAmount <= 0) {
          if (tmpEntry != null) {
            inArrayList.remove(tmpEntry);
          }
        } else if (tmpEntry == null) {
          inventory.add(itemId, inventoryAmount);
        } else {
          tmpEntry.setCount(inventoryAmount);
        }
        ArrayList inArrayList2 = (ArrayList) cacheStash.entries;
        int size2 = inArrayList2.size();
        int index2 = 0;
        ItemEntry tmpEntry2= null;
        // Same search and update as for the inventory, this time on the cache with its share.
        while (index2 < size2) {
          ItemEntry o2 = (ItemEntry) inArrayList2.get(index2);
          index2++;
          tmpEntry2= o2;
          if (tmpEntry2.item.itemId == itemId) {
            break;
          }
          tmpEntry2= null;
        }

        if (cacheAmount <= 0) {
          if (tmpEntry2 != null) {
            inArrayList2.remove(tmpEntry2);
          }
        } else if (tmpEntry2== null) {
          cacheStash.add(itemId, cacheAmount);
        } else {
          tmpEntry2.setCount(cacheAmount);
        }
        // The state is marked changed only after both stores hold their new counts; the callback
        // and the coin sound follow.
        boardState.markChanged(true);
        ((Runnable) this.extra).run();
        ((GuildScreen) this.secondary).playSound(R.raw.coins2, true);
        return;

      }
      case 2: {
        // OK on an investment in the guild project (primary: the resource and the amount chosen),
        // then extra runs.
        ((Dialog) this.tertiary).dismiss();
        ItemEntry choice = (ItemEntry) this.primary;
        int amount = choice.getCount();
        // Amounts below 1 are dropped, and by then the dialog has already closed.
        if (amount < 1) {
          return;
        }
        BoardState boardState = BoardState.instance;
        // The callback and the sound run only when invest reports success.
        if (boardState.invest(choice.item.itemId, amount)) {
          ((Runnable) this.extra).run();
          ((GuildScreen) this.secondary).playSound(R.raw.coins2, true);
        }
        return;
      }

      case 3: {
        // OK on a multiple choice list: the handler gets the chosen positions (null when none).
        ArrayList arrayList = (ArrayList) this.primary;
        ((Dialog) this.secondary).dismiss();
        ((SqrtTable) this.tertiary).setFromList(this.extra, true, arrayList.isEmpty() ? null : arrayList);
        return;
      }

      case 4: {
        View findViewById2 = (View) this.tertiary;
        MainActivity mainActivity = (MainActivity) this.primary;
        // Without canSignIn the click does nothing.
        if (mainActivity.canSignIn()) {
          UApp.instance.logEvent("playgames_sign_in");
          ((View) this.secondary).setEnabled(false);
          // The button is disabled and the spinner made visible (visibility 0, VISIBLE), so
          // repeated taps cannot start a second sign-in.
          findViewById2.startAnimation(MA.createSpinAnimation(mainActivity, true));
          findViewById2.setVisibility(0);
          PlayGamesHelper playGamesHelper = mainActivity.playGamesHelper;
          SignInResultListener signInListener = new SignInResultListener(this);

          // The static initialized flag makes the SDK initialize at most once per process.
          if (!PlayGamesHelper.initialized) {
            PlayGamesInit.initialize(mainActivity);
            PlayGamesHelper.initialized=true;
          }
          // checkArgument fails with the given message if the SDK still reports itself
          // uninitialized.
          ScriptHelpers.checkArgument("PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.", PlayGamesInit.isInitialized);
          GamesTaskHandler playGamesClient = GamesClientFactory.create(PlayGamesInit.getApplication());
          GamesClientFactory.create(PlayGamesInit.getApplication());
          // The request with code 5 is wrapped into a task. On success, BuildingIcons receives the
          // helper, the sign-in listener built from this click, and the activity.
          GamesTaskHandler.wrap(new GamesRequest(5, playGamesClient)).addOnSuccessListener(new BuildingIcons(playGamesHelper, signInListener, mainActivity, 19, false));
        }
        return;
      }

      case 5: {
        // Both boxes must be checked. Otherwise the click does nothing and the dialog stays open.
        if (((CheckBox) this.secondary).isChecked() && ((CheckBox) this.tertiary).isChecked()) {
          ((CustomDialog) this.extra).dismiss();
          PublishState profileState = (PublishState) this.primary;
          byte[] readUserFile = PuzzleLibrary.readUserFile(profileState.puzzle.path);
          // If the puzzle file cannot be read, the dialog has already closed and nothing is
          // uploaded.
          if (readUserFile != null) {
            String altName = profileState.puzzle.altName;
            String name = profileState.puzzle.name;
            String localName = "";
            if (altName == null) {
              altName = localName;
            }
            if (name == null) {
              name = localName;
            }
            // A non-empty altName is sent as the name, and the original name goes to name_local
            // only when it differs. For example, name A with altName B sends B with local A. With
            // no altName, A is sent and name_local is empty.
            if (!TextUtils.isEmpty(altName)) {
              localName = !name.equals(altName) ? name : localName;
              name = altName;
            }
            ArrayList arrayList2 = new ArrayList();
            HermeticOverrides.addSessionParams(arrayList2, false);
            arrayList2.add(new FormField("type", String.valueOf(profileState.puzzle.isPremultiplied() ? 1 : 0)));
            // Only the low 8 bits of the flags are sent.
            arrayList2.add(new FormField("bits", String.valueOf(profileState.puzzle.flags & 0xff)));
            arrayList2.add(new FormField("hash", String.valueOf(profileState.hash)));
            arrayList2.add(new FormField("", name));
            arrayList2.add(new FormField("name_local", localName));
            arrayList2.add(new FormField("fname", profileState.puzzle.path));
            String lang;
            // When flag bit 0x800000 is set, the language field is sent empty. Otherwise the app's
            // language is sent.
            if ((profileState.puzzle.flags & 8388608) != 0) {
              lang = "";
            } else {
              lang = UApp.instance.getLanguage();
            }
            arrayList2.add(new FormField("lang", lang));
            arrayList2.add(new FormField("", "5"));
            int tag1 = profileState.tag1;
            // tag2 is sent only when both tag1 and tag2 are non-zero.
            if (tag1 != 0) {
              arrayList2.add(new FormField("tag1", String.valueOf(tag1)));
              int tag2 = profileState.tag2;
              if (tag2 != 0) {
                arrayList2.add(new FormField("tag2", String.valueOf(tag2)));
              }
            }
            // The multipart boundary is derived from the file bytes. The body then carries the
            // form fields and the file as an image/png part named image.
            String makeBoundary = NetTask.makeBoundary(readUserFile);
            byte[] buildMultipartBody = NetTask.buildMultipartBody(makeBoundary, arrayList2, "image", readUserFile, "image/png");
            profileState.screenMode = 0; // not the login screen
            HermeticOverrides.sendRequest(profileState, UApp.requestContext, null, buildMultipartBody, makeBoundary, true, R.string.uploading, false, false);
          }
        }

        return;
      }

      case 6: {
        BaseActivity baseActivity = (BaseActivity) this.tertiary;
        String trim = ((EditText) this.secondary).getText().toString().trim();
        String lastAuthorKey = "LAST_SHARE_AUTHOR_NAME";
        // An empty name is accepted, and so is a valid username. Anything else shows an error and
        // leaves the input dialog open.
        if (CommonUtils.isNullOrEmpty(trim) || (HermeticOverrides.isValidUsername(trim))) {
          ((CustomDialog) this.extra).dismiss();
          // The trimmed name is saved under the key before sharing.
          UApp.instance.putString(lastAuthorKey, trim);

          com.mimeno.jcross.ShareUtil.shareAsAuthor(baseActivity, (UserResourceEntry) this.primary, trim);
          return;
        }
        CustomDialog.create(baseActivity, baseActivity.getString(R.string.invalidName), 0);
        return;
      }

      // Any other action code switches tabs: secondary becomes selected, tertiary deselected, the
      // list is hidden (8, GONE) and primary is shown (0, VISIBLE).
      default: {
        ((View) this.secondary).setSelected(true);
        ((View) this.tertiary).setSelected(false);
        ((ListView) this.extra).setVisibility(8);
        ((View) this.primary).setVisibility(0);
        return;
      }
    }
  }
}
