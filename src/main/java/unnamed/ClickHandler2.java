/*
 * Click listener that does one of three jobs, picked by whichever constructor built it. Mode 0
 * opens a guild buff popup for a building, mode 1 dismisses a dialog and sells a building, and
 * mode 2 applies a rating dialog's choice to a library game. The constructors store their
 * arguments in shared Object fields, and onClick casts them back. What a field holds therefore
 * depends on mode. Mode 0 also reads and writes static tip state on GuildScreen that is shared
 * across taps.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.views.RatingBar;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClickHandler2 implements View.OnClickListener
{
	/**
	 * Set only by the constructor and never changed; 0 and 1 match their cases, and every other
	 * value takes the default (rating) branch.
	 */
	public final int mode;
	public final BaseActivity activity;
	public final Object fragment;
	public final Object barrel;
	public final Object item;
	public final Object anchor;
	public final Object callback;
	public final boolean interactive;

	/**
	 * Mode 0: object5 ends up in the DispatchClickListener attached to each buff item in the
	 * popup.
	 */
	public ClickHandler2(BaseActivity activity, GuildScreen object1, ProgrBarrel object2, View object3, boolean interactive, Building object4, Runnable object5)
	{
		this.mode = 0;
		this.activity=activity;
		this.fragment=object1;
		this.barrel=object2;
		this.anchor=object3;
		this.interactive=interactive;
		this.item=object4;
		this.callback=object5;
	}

	/**
	 * Mode 1: object2 is the dialog closed before trySellItem gets the building, activity, helper
	 * and sink.
	 */
	public ClickHandler2(GuildScreen object1, Dialog object2, Building object3, BaseActivity activity, AtomicHelperBase object4, ResultSink object5, boolean interactive)
	{
		this.mode = 1;
		this.fragment=object1;
		this.barrel=object2;
		this.item=object3;
		this.activity=activity;
		this.anchor=object4;
		this.callback=object5;
		this.interactive=interactive;
	}

	/**
	 * Mode 2: fragment holds the kill flag, barrel the game, item the dialog and callback the
	 * optional onRemoved runnable.
	 */
	public ClickHandler2(boolean interactive, View view, AtomicBoolean barrel, BaseActivity activity, BaseGame item, Runnable onRemoved, RatingDialog dialog)
	{
		this.mode = 2;
		this.interactive = interactive;
		this.anchor = view;
		this.fragment=barrel;
		this.activity=activity;
		this.barrel=item;
		this.callback=onRemoved;
		this.item=dialog;
	}

	@Override
	public final void onClick(View v)
	{
		switch (mode)	
		{
			case 0:
			{
				GuildScreen s = ((GuildScreen)fragment);
				ProgrBarrel barr = ((ProgrBarrel)barrel);
				View c = (View)anchor;
				Building b = ((Building)item);
				Runnable t = (Runnable)callback;

				boolean modOn = b.hasModifier();
				int type = b.typeId;

				// tipRemain is computed before invtr can be cleared below, so the warning depends
				// on speed and runnability but not on inventory. The cooldown must exceed
				// 3,600,000 ms (one hour).
				boolean invtr = b.isFastEnough() && b.isRunnable();
				boolean tipRemain = modOn && invtr && b.cooldown > 3600*1000;

				BoardState dm = BoardState.instance;
				boolean invtr2 = dm.hasItemOfType(type);
				if (!invtr2)
				{
					invtr = false;
				}
				// With neither a modifier nor usable items, the tap does nothing.
				if (modOn || invtr)
				{
					BaseActivity a = activity;
					a.beforePopup();
					boolean drop=false;
					// A tap on the same building within 1000 ms of sLastTipTime clears the target
					// and builds no popup. For example, with sLastTipTime 5000 and a tap at 5800,
					// 6000 > 5800 gives drop.
					if (GuildScreen.sLastTipTarget == b)
					{
						long time = System.currentTimeMillis();
						if (GuildScreen.sLastTipTime + 1000L > time)
						{
							// dismiss at second tap
							GuildScreen.sLastTipTarget = null;
							drop = true;
						}
					}
					if (!drop)
					{
						GuildScreen.sLastTipTarget = b;

						LayoutInflater inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						LinearLayout l = (LinearLayout)inflater.inflate(R.layout.guild_popup_buff_picker, null);

						LinearLayout info = (LinearLayout)l.findViewById(R.id.buffInfoHolder);
						LinearLayout buffs = (LinearLayout)l.findViewById(R.id.buffsHolder);
						TextView labTime = (TextView)l.findViewById(R.id.tvTimeRemainWarning);

						info.setVisibility(modOn? View.VISIBLE: View.GONE);
						buffs.setVisibility(invtr? View.VISIBLE: View.GONE);
						labTime.setVisibility(tipRemain? View.VISIBLE: View.GONE);

						// The building and layout are kept in GuildScreen statics before
						// updateBuffView fills the layout.
						if (modOn)
						{
							GuildScreen.sActiveBuff=b;
							GuildScreen.sBuffLayout=info;
							GuildScreen.updateBuffView(info, b);
						}
						if (tipRemain)
						{
							labTime.setText("(>>" + GuildScreen.formatTime(3600000) + ")");
						}
						if (invtr)
						{
							Resources res = a.getResources();
							float res_density = res.getDisplayMetrics().density;
							int itm_w=(int)res.getDimension(R.dimen.guild_inv_itm_square);
							int itm_h=(int)res.getDimension(R.dimen.guild_inv_itm_h);
							int grpFound;
							// Building type 24 lists inventory items of category 16; any other
							// type lists category 15.
							switch (type)
							{
								case 24:
									grpFound = 16;
									break;
								default:
									grpFound = 15;
							}
							for (Object o: (ArrayList)dm.inventory.items)
							{
								ItemEntry entry = (ItemEntry)o;
								Item2 item2 = entry.item;
								if (item2.category == grpFound)
								{
									ToolbarItem newTi = new ToolbarItem(a);
									ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itm_w,itm_h);
									newTi.setLayoutParams(lp);
									GuildScreen.styleShortcut(a, newTi, res_density, true, true, -1, false, false, false);
									newTi.setImageResource(item2.sortOrder);
									newTi.setBarText(1, String.valueOf(entry.getCount()));
									// satiety is treated as hours. For example, 2 becomes 7200
									// seconds, which formatMinutes turns into the bar text.
									int hrsHasted = entry.item.satiety;
									int secondsHasted = hrsHasted*3600;
									String timeHasted = GuildScreen.formatMinutes(secondsHasted);
									newTi.setBarText(0, timeHasted);
									// The Item2 tag is what the later loop checks to decide which
									// children get the click listener.
									newTi.setTag(item2);
									buffs.addView(newTi);
								}
							}
						}
						// The popup must exist before the listeners below, since both the item
						// listener and the touch dismisser take pw.
						PopupWindow pw = GuildScreen.showPopupAt(a, barr, c, interactive, l, s, 0);

						if (invtr)
						{
							// One listener instance is shared by every buff child, with the popup,
							// building, callback and code 7.
							final DispatchClickListener clickl=new DispatchClickListener(pw, b, t, 7);
							for(int i=0; i<buffs.getChildCount(); i++)
							{
								View child = buffs.getChildAt(i);
								if (child.getTag() instanceof Item2)
								{
									child.setOnClickListener(clickl);
								}
							}
						} else
						{
							// Without buff items, touches on the layout go to a
							// DismissTouchListener for the popup.
							l.setOnTouchListener(new DismissTouchListener(pw, 0));
						}
						pw.setOnDismissListener(new BuffPopupDismissListener(info, s, a));
					}
				}
				return;
			}

			// The dialog is dismissed before the sell call; trySellItem gets false plus the
			// interactive flag.
			case 1:
			{
				((Dialog)barrel).dismiss();
				((GuildScreen)fragment).trySellItem((Building)item, activity, (AtomicHelperBase)anchor, (ResultSink)callback, false, interactive);
				return;
			}

			default:
			{
				BaseGame game = (BaseGame)barrel;

				// Non-interactive clicks skip rating entirely and only dismiss the dialog.
				if (interactive)
				{
					RatingBar ratingBar = (RatingBar)((View)anchor).findViewById(R.id.rating1);
					int rating;
					// A set kill flag forces rating -1. That rating is recorded, then the game is
					// removed and onRemoved runs if non-null. A rating of 0 records nothing.
					boolean kill = ((AtomicBoolean)fragment).get();
					if (kill)
					{
						rating = -1;
					}
					else
					{
						rating = ratingBar.getRating();
					}
					if (rating != 0)
					{
						UApp.app.library.rate((LibraryPuzzle)game, rating, 0, 0);
						if (rating == -1)
						{
							UApp.app.library.removeGame(game, activity);
							Runnable r = (Runnable)callback;
							if (r != null)
							{
								r.run();
							}
						}
					}
				}
				((RatingDialog)item).dismiss();
			}
		}
	}
}
