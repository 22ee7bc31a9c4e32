/*
 * One click listener class covering nine branches chosen by kind: morphing a pet, animating a
 * section open or shut, using a special item on a building, renaming, choosing an active skill,
 * opening a tag filter, toggling an archive section, switching to an achievements list, and
 * calling a named handler for a toolbar item. The six Object fields mean different things for each
 * kind, and onClick casts them back, so a constructor's assignments must match its kind's case.
 * Only the handler branch writes fields afterwards.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.Pages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MultiClickListener implements View.OnClickListener {
	/**
	 * Values 0 to 7 have their own case. Any other value, such as the 8 set by the toolbar
	 * constructor, takes the handler-lookup path.
	 */
	public final int kind;
	/**
	 * Not final because the handler branch stores here the Context that owns the resolved method.
	 */
	public Object callback;
	public final Object owner;
	public final Object subject;
	public final Object extra;
	/**
	 * Not final because the handler branch caches the resolved Method here. null means the lookup
	 * has not run yet.
	 */
	public Object state;

	public MultiClickListener(Building building, Dialog dialog, BaseActivity activity, ParentHolder parentHolder, GuildScreen screen) {
		kind = 2;
		subject = building;
		owner = dialog;
		extra = activity;
		callback = parentHolder;
		state = screen;
	}

	public MultiClickListener(Object callback, Object owner, View subject, Object extra, Object state, int kind) {
		this.kind = kind;
		this.callback = callback;
		this.owner = owner;
		this.subject = subject;
		this.extra = extra;
		this.state = state;
	}

	/**
	 * state and callback stay null, so the first click runs the method lookup.
	 */
	public MultiClickListener(ToolbarItem item, String methodName, GameClickListener listener) {
		kind = 8;
		owner = item;
		subject = methodName;
		extra = listener;
	}

	public MultiClickListener(KeyEvent.Callback owner, Object subject, Object extra, Object state, Object callback, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.subject = subject;
		this.extra = extra;
		this.state = state;
		this.callback = callback;
	}

	public MultiClickListener(Dialog dialog, EditText input, FamiliarGroup group, BuildingRef object, Runnable onDone) {
		kind = 3;
		owner = dialog;
		extra = input;
		state = group;
		subject = object;
		callback = onDone;
	}

	public MultiClickListener(GuildScreen screen, RequestHolder request, Dialog dialog, Booster booster, Runnable onDone) {
		kind = 4;
		state = screen;
		subject = request;
		owner = dialog;
		extra = booster;
		callback = onDone;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			case 0:
				Dialog dlg = (Dialog)owner;
				dlg.dismiss();

				BuildingRef froBlock = (BuildingRef)subject;

				BuildingRef toBlock = (BuildingRef)extra;

				// By now the dialog is closed whatever the outcome. The sound and the follow-up
				// task run only when the morph reports a change.
				boolean changed = BoardState.instance.tryMorphPet(froBlock, toBlock, false);
				if (changed) {
					GuildScreen pg = (GuildScreen) state;
					pg.playSound(R.raw.cauldron, true);

					TaskRunnable2 r = (TaskRunnable2) callback;
					r.run();
				}
				break;
			case 1:
				ViewGroup block = (ViewGroup)owner;
				String headerBlock = (String)subject;
				ScrollView introBlock = (ScrollView)extra;
				TextView expandedBlock = (TextView)state;
				Runnable iconBlock = (Runnable)callback;

				boolean show = true;
				// show is true when the block is currently not visible, so each click toggles it,
				// and the stored collapsed flag for the header is the inverse of show.
				if(block.getVisibility() != 0) {
					show = true;
				}
				else {
					show = false;
				}
				UApp.instance.setCollapsed(headerBlock, (show ^ true));
				int icon;
				if(show) {
					icon = R.drawable.ic_gu_collapse;
				}
				else {
					icon = R.drawable.ic_gu_expand;
				}
				expandedBlock.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);

				ViewGroup parent = (ViewGroup) block.getParent();
				// When hiding, the block is left untouched here and only the optional runnable
				// runs.
				if(show) {
					expandedBlock.setBackgroundResource(0);
					block.setVisibility(View.VISIBLE);
				} else if(iconBlock != null) {
					iconBlock.run();
				}

				ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) block.getLayoutParams();
				DisplayMetrics metrics = expandedBlock.getContext().getResources().getDisplayMetrics();
				float density = metrics.density;
				int measuredHeight;
				// A block being shown is measured with an exact width (parent width minus side
				// margins) and an at-most height of 4000 dp, e.g. 8000 px at density 2. A block
				// being hidden keeps its current laid-out height.
				if(show) {
					int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - lp2.leftMargin - lp2.rightMargin, 1073741824);
					int heightSpec = View.MeasureSpec.makeMeasureSpec((int)(density * (float) 4000), Integer.MIN_VALUE);

					block.measure(widthSpec, heightSpec);

					measuredHeight = block.getMeasuredHeight();
				}else {
					measuredHeight = block.getHeight();
				}
				lp2.height = measuredHeight;
				block.requestLayout();

				int h = measuredHeight + lp2.topMargin + lp2.bottomMargin;

				// The parent animates between 1 px and the block height plus vertical margins. A
				// 200 px block with 8 px margins gives h = 216, so showing runs 1 to 216 and
				// hiding runs 216 to 1.
				int startHeight = show?1:h;
				int endHeight = show?h:1;

				((ViewGroup.MarginLayoutParams) parent.getLayoutParams()).height = startHeight;
				// The parent is pinned to the start height before the animator starts, so its
				// first frame matches the animation's start value.
				parent.requestLayout();

				ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
				animator.setInterpolator(new AccelerateDecelerateInterpolator());
				animator.setDuration(300);
				animator.addUpdateListener(new ExpandUpdateListener(parent, show, expandedBlock, introBlock, density));
				animator.addListener(new ExpandEndListener(show, block, parent, expandedBlock));
				animator.start();
				break;
			case 2:
				Dialog dlgBlock = (Dialog)owner;
				Building buildBlock = (Building)subject;

				// A building that needs no attention only closes the dialog. Otherwise the item is
				// used first and the dialog is closed afterwards.
				if(!buildBlock.needsAttention()) {
					dlgBlock.dismiss();
				}else {
					Logger2 holder = new Logger2(0, 0);
					int badBlock = BoardState.instance.useSpecialItem(buildBlock, (BaseActivity)extra, true, holder);

					dlgBlock.dismiss();

					// A positive result counts as success and plays the coin sound. The parent
					// holder, if any, is told only when holder recorded a level above zero.
					if(badBlock > 0) {
						if(holder.level > 0) {
							ParentHolder parentBlock = (ParentHolder)callback;
							if(parentBlock != null)
								parentBlock.onItemUsed(buildBlock, holder.level, false, false);
						}

						GuildScreen screenBlock = (GuildScreen) state;
						screenBlock.playCoinSound();
					}

				}
				break;
			case 3:
				((Dialog)owner).dismiss();

				// The name is trimmed, cut to 32 characters and trimmed again, so a 40-character
				// entry keeps its first 32 minus any spaces at the cut. An empty result after
				// sanitizing is stored as null.
				String nameInput = ((EditText)extra).getText().toString().trim();
				if(nameInput.length() > 32) {
					nameInput = nameInput.substring(0, 32).trim();
				}

				String sanitizedEdit = AtomicHelperBase.sanitizeText(nameInput, true);
				if(!CommonUtils.isNullOrEmpty(sanitizedEdit)) {
					nameInput = sanitizedEdit;
				}else {
					nameInput = null;
				}

				// The group nickname wins. subject's name is set only when no group was given.
				FamiliarGroup familiarGroup = (FamiliarGroup)state;
				if(familiarGroup != null) {
					familiarGroup.nickname = nameInput;
				}else {
					((BuildingRef)subject).name = nameInput;
				}

				BoardState.instance.markChanged(true);
				((Runnable)callback).run();
				break;
			case 4:
				// If the screen refuses the click, the listener does nothing at all, not even
				// dismissing the dialog.
				if(!((GuildScreen)state).isClickAllowed((RequestHolder) subject, true)) break;

				((Dialog)owner).dismiss();

				BoardState game = BoardState.instance;
				int which = ((Booster)extra).slot;

				Booster[] skills = game.activeSkills;

				// Selection only changes while the board is unlocked. An in-range skill that is
				// neither used nor blocked is chosen if its level is below 3, at 10 or more, or if
				// the total quantity reaches (level + 1) * 3 - 8: level 3 needs 4 and level 9
				// needs 22.
				if(!game.isLocked()) {
					boolean selected = false;
					if(which >= 0 && which < skills.length && !skills[which].isUsed() && !skills[which].isBlocked()) {
						Booster skill = skills[which];
						if(skill.level < 3 || skill.level >= 10 || game.getTotalQuantity() >= ((skill.level + 1) * 3 - 8)) {
							game.count = which;
							selected = true;
						}
					}
					// A failed choice clears the selection to -1 only while progress is zero.
					// Otherwise the earlier count stays.
					if(!selected && game.progress.getValue() == 0) {
						game.count = -1;
					}
				}

				if((Runnable)callback != null) {
					((Runnable)callback).run();
				}
				break;
			case 5:
				String tags = ((FilterSettingsBinder) owner).settings.tagCodes;
				// A null tag string is passed as empty. The result returns through a callback that
				// holds this listener.
				if (tags == null) tags = "";
				MA.showTagsDialog((MA)callback, tags, null, new TagsDialogCallback(this));
				break;
			case 6:
				VariantHolder binding = (VariantHolder) owner;
				Pages.PageQuestArchive page = (Pages.PageQuestArchive) callback;

				// Clicks during a running animation are ignored. The section expands when its
				// secondary view is not visible, and the runnable in state is passed only when
				// expanding with a non-empty tertiary list.
				if(!page.isAnimating()) {
					boolean expand = (boolean) (((ViewGroup) binding.secondary).getVisibility() != View.VISIBLE);

					GuildScreen.animateSection((ScrollView) subject, page.host, page.controller, (ViewGroup) extra, (ViewGroup) binding.secondary,
                            expand, !expand || ((ArrayList) binding.tertiary).isEmpty() ? null : (DispatchRunnable2) state);
				}
				break;
			case 7:
				((View)owner).setSelected(false);
				((View)subject).setSelected(true);
				((View)extra).setVisibility(View.GONE);
				((ListView)state).setVisibility(ListView.VISIBLE);
				// The shared flag makes the event log only once. Later clicks just switch the
				// views.
				if(!((AtomicBoolean)callback).get()) {
					UApp.instance.logEvent("open_achievements");
					((AtomicBoolean)callback).set(true);
				}
				break;
			default:
				ToolbarItem item = (ToolbarItem) owner;
				// The extra listener runs before the handler, and it has already run even if the
				// lookup below throws.
				if(((View.OnClickListener)extra) != null) {
                    ((View.OnClickListener)extra).onClick(v);
                }

                Method handler = (Method) state;
				// The lookup runs only on the first click. Afterwards state and callback hold the
				// method and the Context to call it on.
				if(handler == null) {
					Object resolved = null;
					Context ctx = item.getContext();
					String name = (String)subject;
					if(ctx == null) {
                        throw new IllegalStateException("Could not find method " + name + "(View) in a parent or ancestor Context for android:onClick attribute defined on view " + item.getClass() + this.getIdText(item));
                    }

					// Walk up the context wrappers until one declares the handler method
					while(true) {
						if (ctx == null) break;

						try {
							// Restricted contexts are skipped. getMethod finds only public
							// methods, inherited ones included, that take exactly one View.
							if(!ctx.isRestricted()) {
								Class<?>[] paramTypes2 = new Class[1];
								paramTypes2[0] = View.class;
								Method method2 = ctx.getClass().getMethod(name, paramTypes2);

								if(method2 != null) {
									state = method2;
									callback = ctx;
									resolved = state;
									break;
								}
							}
						}catch (NoSuchMethodException e) {

						}

						// A context that is not a wrapper ends the walk.
						if(ctx instanceof ContextWrapper) {
                            ContextWrapper wrapper = (ContextWrapper)ctx;
                            ctx = wrapper.getBaseContext();
                        }else
                            ctx = null;
					}

					if(resolved == null) {
						throw new IllegalStateException("Could not find method " + name + "(View) in a parent or ancestor Context for android:onClick attribute defined on view " + item.getClass() + this.getIdText(item));
				    }
                }

				// Access and invocation failures are rethrown as IllegalStateException with the
				// original cause attached.
				try {
					((Method)state).invoke(((Context)callback), v);
				}
				catch(IllegalAccessException e) {
					throw new IllegalStateException("Could not execute non-public method for android:onClick", e);
				}
				catch(InvocationTargetException e) {
					throw new IllegalStateException("Could not execute method for android:onClick", e);
				}

				break;
		}
	}

	/**
	 * Builds the id suffix for the error messages: empty for a view with no id (-1), otherwise "
	 * with id '" plus the resource entry name and a closing quote.
	 */
	private String getIdText(View view) {
		String text;
		int id = view.getId();
		if(id == -1) {
			text = "";
		}
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(" with id \'");
			sb.append(view.getContext().getResources().getResourceEntryName(id));
			sb.append("\'");
			text = sb.toString();
		}

		return text;
	}
}
