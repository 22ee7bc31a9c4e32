package unnamed;

import android.content.Context;
import com.mimeno.jcross.R;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util;

import java.util.ArrayList;

public final class BoardController {

	public static final Frame defaultFrame;
	public int drawRow;
	public Actor visionBlockers;
	public Actor visionBlockers2;
	public ArrayList candidateList;
	public boolean dirty2;
	public Ability castingAbility;
	public Item2 activeItem;
	public byte[] levelData;
	public int lightRadius;
	public TileMap game;
	public Occupant pendingObject;
	public int[] cellIndices;
	public long animTime;
	public byte[] cellData;
	public int spawnCount;
	public Context context;
	public int pendingDamage;
	public boolean isVibrating;
	public DungameView ui;
	public float animProgress;
	public float alpha;
	public int cellCount;
	public int width;
	public int blinkPhase;
	public Cell2[] cells;
	public short[] cellKinds;
	public boolean dirty;
	public boolean active;
	public boolean active2;
	public int initialVisionCells;
	public int bonusCount2;
	public int bonusCount1;
	public boolean active3;
	public boolean cancelled;
	public final ArrayList animations = new ArrayList<>();
	public final EffectRenderer renderer = new EffectRenderer();
	public final Effect transitionEffect = new Effect();
	public final Effect lightEffect = new Effect();
	public final ArrayList effectPool = new ArrayList<>();
	public final ArrayList labels = new ArrayList<>();
	public final Util.Point point = new Util.Point();
	public final Util.Point point2 = new Util.Point();

	/**
	 * Slot members are decided by their hand slot's ignore flags for effects 16, 32 and 2048; any
	 * other effect except 2048 always applies. Effect 2048, and effect 0 on the player, are
	 * blocked by status 32768.
	 */
	public final boolean applyEffect(Actor actor, int effectType) {
		boolean blockedByStatus;
		if (actor != game.player || effectType != 0) {
			if (actor.isSlotMember() && CommonUtils.equalsAny(effectType, 16, 32, 2048)) {
				// Slot members are expected to have kind ids starting at 195, giving the hand slot
				// index.
				int itemIndex = actor.kind.id - 195;
				InventorySlot targetItem = game.handSlots[itemIndex];
				if (effectType == 16 ? targetItem.ignoresFlag16 : effectType == 32 ? targetItem.ignoresFlag32 : targetItem.ignoresFlag2048) {
					return false;
				}
				return true;
			}
			if (effectType != 2048) {
				return true;
			}
			blockedByStatus = actor.hasStatus(32768);
		} else {
			blockedByStatus = actor.hasStatus(32768);
		}
		return !blockedByStatus;
	}

	public final void updateVisionRange() {
		int visionRadius = 6;

		if (game.player.lightBonus > 0) {
			visionRadius += 4;

		}
		initialVisionCells = visionRadius;
		int adjACells = visionRadius + 5;
		// Radius 6 gives bonusCount2 = 11 * 11 + 1 = 122 and bonusCount1 = 7 * 7 + 1 = 50; radius
		// 10 gives 226 and 122.
		bonusCount2 = adjACells * adjACells + 1;
		bonusCount1 = (visionRadius + 1) * (visionRadius + 1) + 1;
	}

	public final void applyFxPush(int pushIndex) {
		game.player.inventory.add(pushIndex, 1);
		Item2 num2Item = (Item2) BoardState.activeItemsById.get(pushIndex);
		BoardState.instance.notifySkillChange(num2Item, 1, true);
	}

	/**
	 * Spends from mana; when mana is short nothing changes and false is returned.
	 */
	public final boolean deductGold(int cost) {
		if (game.player.mana.get() < cost) {
			return false;
		}
		Player player = game.player;
		player.mana.set(player.mana.get() - cost);
		return true;
	}

	/**
	 * Returns 4 when the upgrade talent added item 224, so the bars must be rebuilt, otherwise 3,
	 * including when the item was not in the inventory.
	 */
	public final int useConsumable(int itemID, boolean checkUpgrade, boolean update) {
		int inventoryIndex = 3;
		if (game.player.inventory.remove(itemID, 1)) {
			if (checkUpgrade) {
				Item2 num2Item = (Item2) BoardState.activeItemsById.get(itemID);
				if (num2Item.special && BoardState.instance.talents[4].hasRank(2)) {
					game.player.inventory.add(224, 1);
					inventoryIndex = 4;
				}
			}
		}

		if (update) {
			ui.refreshBarItem(itemID);
			if (inventoryIndex == 4) {
				ui.rebuildBars();
			}
		}
		return inventoryIndex;
	}

	// With projection set, only reports whether anything would change.
	public final boolean applyRecovery(int healthAmount, int poisonAmount, int opportunityAmount, int effectFlags, boolean removePoison, int experienceDelta, boolean silent, boolean projection) {
		if (healthAmount < 0) {
			if (game.player.hp.get() <= -healthAmount) {
				return false;
			}
		}

		boolean applied = false;
		if (effectFlags != 0) {
			if (!game.player.hasStatus(effectFlags)) {
				applied = true;
				if (!projection) {
					game.player.addStatus(effectFlags);
					addIcon(0, effectFlags, game.player);
				}
			}
		}
		if (healthAmount > 0) {
			int maxHealth = game.player.getMaxHp();
			if (game.player.hp.get() < maxHealth) {
				applied = true;
				if (!projection) {
					int oldHP = game.player.hp.get();
					game.player.setHp(Math.min(game.player.hp.get() + healthAmount, maxHealth));
					int delta = game.player.hp.get() - oldHP;
					// Healing that overflows max hp cures poison instead: hp 90 of 100 healed by
					// 30 gives delta 10, so 20 comes off the poison.
					int healthdiff = healthAmount - delta;
					int currentPoison = game.player.poison;
					if (currentPoison > 0 && healthdiff > 0) {
						game.player.poison = Math.max(currentPoison - healthdiff, 0);
					}
					spawnParticle(delta, -14626784, game.player);
				}
			}
		}
		if (poisonAmount > 0) {
			int maxMana = game.player.getMaxMana();
			if (game.player.mana.get() < maxMana) {
				applied = true;
				if (!projection) {
					int oldMana = game.player.mana.get();
					Player player = game.player;
					int newMana = Math.min(player.mana.get() + poisonAmount, maxMana);
					player.mana.set(newMana);
					int delta = game.player.mana.get() - oldMana;
					spawnParticle(delta, -10641, game.player);
				}
			}
		}
		if (opportunityAmount > 0) {
			int maxOpp = game.player.getEnergy();
			int oppMax = game.player.energy.getMax();
			if (maxOpp < oppMax) {
				applied = true;
				if (!projection) {
					int oppdiff = Math.min(opportunityAmount, oppMax - maxOpp);
					game.player.setEnergy(maxOpp + oppdiff);
					spawnParticle(oppdiff, -13590796, game.player);
				}
			}
		}
		if (removePoison) {
			if (game.player.poison > 0 || game.hasSelected && game.player.poison >= 0) {
				applied = true;
				if (!projection) {
					int threshold = game.hasSelected ? -125 : 0;
					// While game.hasSelected is set poison may go down to -125, so this branch
					// also applies when poison is already 0.
					game.player.poison = Math.max(game.player.poison - 250, threshold);
					if (game.player.poison < 0) {
						addIcon(R.drawable.itm_antidote_fx, 0, game.player);
					}
				}
			}
		}
		if (experienceDelta < 0) {
			int maxX = game.player.getMaxSatiety() + 1;
			if (game.player.satiety.get() < maxX) {
				applied = true;
				if (!projection) {
					game.player.setSatiety(Math.min(game.player.satiety.get() - experienceDelta, maxX));
				}
			}
		}
		if (applied && healthAmount < 0) {
			if (!projection) {
				int oldHP = game.player.hp.get();
				game.player.setHp(oldHP + healthAmount);
				spawnParticle(-healthAmount, -3193566, game.player);
			}
		}
		if (applied && !projection) {
			// experienceDelta is clamped to zero here; a negative value has already been spent on
			// satiety above.
			applyDamage(game.player, Math.max(experienceDelta, 0), silent, silent ? 200 : 0);
		}
		return applied;
	}

	public final boolean applyItemStats(Item2 item, int modifier, boolean silent, boolean estimate) {
		BoardState state = BoardState.instance;
		int value1 = state.getAdjustedCount(item);
		int itemID = item.itemId;
		int value2 = state.getBonusDuration(item);
		int value3 = item.mpBonus;
		if (value3 > 0) {
			// Item 217 gains one mana per level of upgrade 34.
			if (itemID == 217) {
				int growthAdjust = state.upgrades[34].level;
				if (growthAdjust > 0) {
					value3 += growthAdjust;
				}
			}
		}
		// estimate becomes applyRecovery's projection flag; item 304 also removes poison.
		return applyRecovery(value1, value2, value3, item.buffFlags, itemID == 304, modifier, silent, estimate);
	}

	public final Occupant trySpawnMonster(int x, int y) {
		int tilemp = game.playerGroup.skillLevels[4];
		int spawnRate = GameTables.rotationAngles[tilemp];
		// The table entry for skill level 4 is the spawn chance in percent.
		if (game.scrollY.nextInt(100) < spawnRate) {
			return game.spawnObject(30, x, y, false);
		}
		return null;
	}

	public final boolean canTarget(Actor target, int effect) {
		return ((Breed) target.kind).hasFlag(effect) && applyEffect(target, effect);
	}

	public final void gainGold(int amount, Occupant source, boolean silent) {
		if (amount <= 0) {
			return;
		}
		int inc_gold = game.playerGroup.adjustGold(amount);
		if (inc_gold > 0) {
			Player player = game.player;
			player.setGold(player.getGold() + inc_gold);
			if (source != null) {
				spawnParticle(inc_gold, -8335232, source);
			}
			if (silent) {
				ui.updateLevelRing(true);
			} else {
				isVibrating = true;
			}
		}
		// Passes the full requested amount, not what adjustGold actually granted.
		degradeEquipment(amount);
	}

	public final boolean isAdjacentOpen(int x, int cell) {
		// x is the column and cell the linear index; the edge checks keep cell - 1 and cell + 1
		// from wrapping into the neighbouring row. Types 2 and 7 count as blocking.
		return (x <= 0 || !CommonUtils.equalsEither(cells[cell - 1].type, 2, 7)) &&
				(x >= width - 1 || !CommonUtils.equalsEither(cells[cell + 1].type, 2, 7));
	}

	public final void degradeEquipment(int gold) {
		if (gold <= 0) {
			return;
		}
		for (int slot = 0; slot < 3; slot++) {
			if (game.handSlots[slot] == null) {
				continue;
			}
			// Assumes playerGroup.entries is indexed the same way as handSlots.
			FamiliarEntry holder = (FamiliarEntry) game.playerGroup.entries.get(slot);
			int tL = holder.timer;
			Item2 num2Item = holder.effect;
			int baseval;
			if (tL > 0 && num2Item.itemId == 236) {
				baseval = 50;
			} else {
				baseval = 0;
			}
			int share;
			if (baseval > 0) {
				baseval += 100;
				// Item 236 with a running timer gives a 150% share: gold 40 gives 60, then 48 if
				// the slot has no actor.
				share = baseval * gold / 100;
			} else {
				share = gold;
			}
			// slots without an actor get a reduced share
			if (game.handSlots[slot].actor == null) {
				share = Math.max(share * 80 / 100, 1);
			}
			if (share > 0) {
				int inc_gold = holder.tickAmount(share);
				if (inc_gold > 0) {
					DelegatingHolder holder2 = game.handSlots[slot].points;
					holder2.set(holder2.get() + inc_gold);
					Actor source = game.handSlots[slot].actor;
					if (source != null) {
						spawnParticle(inc_gold, -8335232, source);
					}
				}
			}
		}
	}

	public final void queueEffect(int efxId, int startX, int startY, int endX, int endY, boolean burstOnce, float tweenTimeFxpos, Occupant target) {
		HitCandidate hit;
		// drawRow counts pool entries in use this pass; existing entries are reused and every
		// field is overwritten, so the pool only grows.
		if (drawRow < effectPool.size()) {
			hit = (HitCandidate) effectPool.get(drawRow);
		} else {
			hit = new HitCandidate();
			effectPool.add(hit);
		}
		hit.effectId = efxId;
		hit.startX = startX;
		hit.startY = startY;
		hit.endX = endX;
		hit.endY = endY;
		hit.burstOnce = burstOnce;
		hit.duration = tweenTimeFxpos;
		hit.target = target;
		++drawRow;
	}

	// levelData is a square light map of side 2 * lightRadius + 1 centred on the player.
	public final boolean isInLight(Util.Point point) {
		if (dirty2) {
			if (levelData != null) {
				Util.Point center = game.player.position;
				int startX = point.x - center.x + lightRadius;
				int startY = point.y - center.y + lightRadius;
				// Bounds are checked before indexing so points outside the window return false
				// rather than reading a neighbouring row. With lightRadius 3 the side is 7; a
				// point at offset (+1, -2) from the player gives startX 4, startY 1, index 4 + 7 *
				// 1 = 11.
				if (point.x >= center.x - lightRadius && point.x <= center.x + lightRadius && point.y >= center.y - lightRadius && point.y <= center.y + lightRadius && levelData[startX + (lightRadius * 2 + 1) * startY] >= 1) {
					return true;
				}
			}
		}
		return false;
	}

	public final int applyAttack(int attackType, Actor attacker, Actor target, Ability ability, Item2 item, int specialAction) {
		int invulnerability = target.getInvulnerability(game.playerGroup);
		DelegatingHolder targetHp = target.hp;
		boolean critical = false;
		if (invulnerability > 0) {
			return 0;
		}
		if (target.hasStatus(8)) {
			if (attackType != 23) {
				spawnParticle(0, -8355712, target);
			}
			return 0;
		}

		int damage = 10;
		if (attackType == 7) {
			// an item worn by the defender may dodge the hit
			FamiliarGroup defender;
			if (target == game.player) {
				defender = game.playerGroup;
			} else if (game.mapperCritter != null && target == game.mapperCritter) {
				defender = game.floorTile;
			} else {
				defender = null;
			}
			if (defender != null) {
				Item2 worn = defender.equipped[2];
				if (worn != null && worn.itemId == 255 && game.scrollY.nextInt(100) < 10) {
					spawnParticle(0, -8355712, target);
					return 0;
				}
			}
		}

		boolean revived = true;
		int baseDamage;
		boolean refreshItems;
		if (attackType == 17) {
			// Drain of 3 to 5 is capped at a quarter of max hp (at least 1) and never kills,
			// leaving 1 hp.
			int drain = game.scrollY.nextInRange(3, 5);
			int cap = Math.max(target.getMaxHp() / 4, 1);
			if (drain >= cap) {
				drain = cap;
			}
			damage = drain >= targetHp.get() ? Math.max(targetHp.get() - 1, 0) : drain;
			baseDamage = 0;
			refreshItems = false;
		} else if (attackType != 22) {
			if (attackType == 23) {
				// poison ticks
				damage = target.poison;
				if (damage <= 0 || specialAction <= 0) {
					return 0;
				}
				// 100 or more ticks deal all remaining poison at once; fewer ticks each have a 34%
				// chance to remove 1, or 1 to 3 above 5 poison, never more than remains.
				if (specialAction >= 100) {
					target.poison = 0;
				} else {
					damage = 0;
					for (int tick = 0; tick < specialAction && target.poison > 0; tick++) {
						int poisonlevel;
						if (game.scrollY.nextInt(100) < 34) {
							if (target.poison > 5) {
								poisonlevel = game.scrollY.nextInRange(1, 3);
							} else {
								poisonlevel = 1;
							}
						} else {
							poisonlevel = 0;
						}
						int current = target.poison;
						if (poisonlevel > current) {
							poisonlevel = current;
						}
						target.poison = current - poisonlevel;
						damage += poisonlevel;
					}
				}
				baseDamage = 0;
				refreshItems = true;
			} else {
				boolean partyAttacker = attacker != null && (attacker == game.player || attacker == game.mapperCritter);
				FamiliarGroup holder;
				if (partyAttacker) {
					holder = attacker == game.player ? game.playerGroup : game.floorTile;
				} else {
					holder = null;
				}
				int addStat;
				if (attackType == 14) {
					addStat = Math.max(game.stats.spellPower, 5);
					refreshItems = true;
				} else if (CommonUtils.equalsEither(attackType, 8, 15)) {
					if (attackType == 8 && item != null && item.extraCategory == 3) {
						addStat = Math.max(attacker.getAttack() / 2, 1);
					} else if (attackType == 8 && item != null && item.extraCategory == 11) {
						addStat = Math.max(attacker.getAttack() * 2 / 3, 1);
					} else {
						addStat = Math.max(attacker.getAttack() + 2, 8);
						if (attackType == 8 && holder != null && holder.skillLevels[3] >= 3) {
							addStat += 3;
						}
					}
					refreshItems = false;
				} else {
					addStat = attacker.getAttack();
					refreshItems = false;
				}
				int spread;
				// addStat 20 gives spread 4, a roll from 16 to 24; 12 to 14 give spread 3, lower
				// values 2; the result is at least 1.
				if (addStat >= 15) {
					spread = addStat / 5;
				} else if (addStat >= 12) {
					spread = 3;
				} else {
					spread = 2;
				}
				baseDamage = Math.max(game.scrollY.nextInt(spread * 2 + 1) + addStat - spread, 1);

				int criticalDamage;
				if (attackType == 7 && item != null && CommonUtils.equalsEither(item.itemId, 143, 277) && holder != null && holder.skillLevels[3] >= 3) {
					critical = true;
					criticalDamage = 50;
				} else {
					criticalDamage = 0;
					critical = false;
				}
				if (ability != null) {
					if (attacker == game.player) {
						int abilityId = ability.id;
						if (abilityId == 20002) {
							criticalDamage = holder.skillLevels[1] >= 2 ? 100 : 50;
							critical = true;
						} else if (abilityId == 20003 && holder.skillLevels[2] >= 3) {
							critical = true;
							criticalDamage = 50;
						}
					}
				} else if (attackType == 1 || attackType == 7) {
					int criticalChance;
					if (holder != null) {
						int chance;
						if (BoardState.instance.hasUpgrade(28)) {
							chance = 10;
						} else {
							chance = 5;
						}
						Item2 belt = holder.equipped[0];
						criticalChance = belt != null && belt.itemId == 253 ? chance + 5 : chance;
					} else {
						criticalChance = 5;
					}
					if (game.scrollY.nextInt(100) < criticalChance) {
						critical = true;
						criticalDamage = partyAttacker ? 100 : 50;
					}
				}
				// A 50% critical on base damage 9 gives 150 * 9 / 100 = 13; criticals never deal
				// less than 2, even after defense.
				int hitDamage = critical ? Math.max((criticalDamage + 100) * baseDamage / 100, 2) : baseDamage;
				Item2 belt;
				boolean usebelt;
				if (holder != null && (belt = holder.equipped[0]) != null && belt.itemId == 253) {
					usebelt = true;
				} else {
					usebelt = false;
				}
				damage = Math.max(hitDamage - target.getDefense(usebelt), critical ? 2 : 1);
			}
		} else {
			// Type 22 deals a fixed 10 but cannot kill: at 10 hp or less it leaves the target at
			// 1.
			if (10 >= targetHp.get()) {
				damage = Math.max(targetHp.get() - 1, 0);
			}
			baseDamage = 0;
			refreshItems = false;
		}

		if (damage > 0) {
			int hp = targetHp.get();
			if (damage >= hp) {
				// some targets survive a lethal hit with 1 hp left
				Breed breed = (Breed) target.kind;
				if (breed.undying != 0) {
					damage = Math.max(hp - 1, 0);
				} else if (breed.lives > 0) {
					damage = Math.max(hp - 1, 0);
				} else if (target.isPartyMember() && !isExempt(target) && attacker.lethality <= 0) {
					FamiliarEntry entry = getEntry(target);
					if (game.playerGroup.tryRescue(entry)) {
						damage = Math.max(hp - 1, 0);
					}
				}
			}
			if (damage > 0) {
				target.setHp(hp - damage);
				spawnParticle(damage, critical ? -5177344 : -3193566, target);
				if (attacker != null && ((Breed) attacker.kind).hasFlag(512) && baseDamage > 0 && !((Breed) target.kind).hasFlag(1024) && !((Breed) target.kind).poisonImmune
						&& game.scrollY.nextInt(100) < 35) {
					// Only regular hits have baseDamage above 0. Base 10 adds 5 poison, capped so
					// poison never exceeds the target's max hp.
					int poisonval = Math.max(baseDamage * 55 / 100, 1);
					if (poisonval > 0) {
						int added = Math.min(poisonval, target.getMaxHp() - target.poison);
						if (added > 0) {
							if ((target.poison += added) > 0) {
								addIcon(R.drawable.itm_poison_fx, 0, target);
							}
							spawnParticle(added, -14318318, target);
						}
					}
				}

				Player player = game.player;
				if (target == player) {
					if (player.hp.get() <= 0) {
						// a carried item can save the player from death
						if (game.player.inventory.contains(123) && applyItemStats((Item2) BoardState.activeItemsById.get(123), 2, false, false)) {
							useConsumable(123, true, true);
							addTextPopup(game.player, 123, true, 0);
						} else {
							revived = refreshItems;
						}
						refreshItems = revived;
					} else if (blinkPhase == 0 && game.player.hp.get() <= Math.min(game.player.getMaxHp() / 3, 15)) {
						blinkPhase = 1;
					}
					if (refreshItems) {
						ui.refreshItemTransparency();
					}
				}
			}
		}
		return damage;
	}

	/**
	 * Ids of 20000 and up are abilities, looked up in skillsById; lower ids are items.
	 */
	public final boolean canUseItem(int itemId) {
		if (itemId >= 20000) {
			Ability ability = (Ability) GameTables.skillsById.get(itemId);
			if (ability != null) {
				if (game.hasSelected ? ability.usableInCombat : ability.usableOutsideCombat) {
					if (itemId == 20005) {
						// Usable only when 1 mana could still be restored.
						if (applyRecovery(0, 1, 0, 0, false, 0, true, true)) {
							return true;
						}
					} else if (itemId == 20006) {
						// Usable only below half hp, rounded up: max 21 gives 11, so hp 10
						// qualifies.
						if (game.player.hp.get() >= (game.player.getMaxHp() + 1) / 2) {
							return false;
						}
						if (applyRecovery(1, 0, 0, 0, false, 0, true, true)) {
							return true;
						}
					} else if (itemId != 20007 || applyEffect(game.player, 0)) {
						return true;
					}
				}
			}
			return false;
		}

		Item2 num2Item = (Item2) BoardState.activeItemsById.get(itemId);
		if (!(game.hasSelected ? num2Item.usableInCombat : num2Item.usableOutsideCombat)) {
			return false;
		}
		int extra_category = num2Item.extraCategory;
		if (extra_category == 6) {
			if (game.playerCritter != null) {
				return false;
			}
		} else if (extra_category == 7) {
			if (!isItemApplicable(num2Item)) {
				return false;
			}
		}

		// items that restore something are only usable when they would have an effect
		if (num2Item.hpBonus != 0 || num2Item.epBonus > 0 || num2Item.mpBonus > 0 || num2Item.buffFlags != 0 || num2Item.itemId == 304 || num2Item.itemId == 295) {
			int modifier = 0;
			if (num2Item.itemId == 295) {
				modifier = -1;
			}
			if (!applyItemStats(num2Item, modifier, true, true)) {
				return false;
			}
		}
		if (num2Item.itemId == 185) {
			if (game.mapperCritter != null) {
				return false;
			}
		}
		return true;
	}

}
