package com.mimeno.jcross.dungen;

import com.mimeno.jcross.dungen.DungeonData.Creature;
import com.mimeno.jcross.dungen.DungeonData.DungeonInstance;
import com.mimeno.jcross.dungen.DungeonData.DungenOptions;
import com.mimeno.jcross.dungen.DungeonData.Entity;
import com.mimeno.jcross.dungen.DungeonData.ObjectType;
import com.mimeno.jcross.dungen.DungeonData.PathNode;
import com.mimeno.jcross.dungen.DungeonData.Placement;
import com.mimeno.jcross.dungen.DungeonData.RoomData;
import com.mimeno.jcross.dungen.DungeonData.Tile;
import com.mimeno.jcross.guild.Guild;
import com.mimeno.util.Util;
import com.mimeno.util.Util.Point;
import logging.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeMap;

public class Dungen {

	private static final RoomTemplate[] roomTemplates;

	private static final Blueprint[] ROOM_TYPES;
	private static final Blueprint[] CORRIDOR_TYPES;

	public boolean quiet;
	private int bossCount;
	private int attempts;    // cap on loopCount, 0 = no cap
	private int loopCount; // count of quota-limited picks so far
	private DungenSettings settings;
	private DungeonInstance grid;
	private DungenOptions settings2;
	private int dungeonId;
	private Tile[] tiles;
	private int width, height, area, areaWidth, rows;
	private short[] tileRoomIds; // -1 = corridor, else room level
	private Sector entryRoom, exitRoom;
	private boolean done;
	private Sector activeRegion;
	final int margin;
	private Util.Random2 rng, altRng;
	private ArrayList rooms;
	
	/**
	 * fatal separates unrecoverable failures, such as a missing path or no place for a required
	 * NPC, from failures that are not.
	 */
	public static class GenStuckException extends Exception {
		boolean fatal;
		GenStuckException(boolean fatal, String msg) { super(msg); this.fatal = fatal; }
	}

	/**
	 * The mark and set methods return this so they can be chained when templates are declared.
	 */
	private static class RoomTemplate {
		boolean fixedSize;
		boolean special;
		boolean decorated;
		boolean done;
		boolean blocked;
		boolean open;
		Util.IntList shapes;
		int id;
		int height;
		int weight;

		RoomTemplate(int id, int height, int weight) {
			this.id = id;
			this.height = height;
			this.weight = weight;
		}

		RoomTemplate markDecorated() {
			decorated = true;
			return this;
		}

		RoomTemplate markDone() {
			done = true;
			return this;
		}

		RoomTemplate markOpen() {
			open = true;
			return this;
		}

		RoomTemplate markFixedSize() {
			fixedSize = true;
			return this;
		}

		RoomTemplate markSpecial() {
			special = true;
			return this;
		}

		RoomTemplate markBlocked() {
			blocked = true;
			return this;
		}

		RoomTemplate setShape(int... shapes) {
			this.shapes = new Util.IntList(shapes);
			return this;
		}
	}
	
	/**
	 * Filled rooms and templates marked done are skipped. A fixed item type with maxCount > 0
	 * places its full count and ends filling. A single fixed item ends filling when the template
	 * or room is limited.
	 */
	private void fillRoom(Sector room) {
		if (room.filled)
			return;
		
		RoomTemplate tt = roomTemplates[room.templateIndex];
		if (tt.done)
			return;
		
		int resources = 0;
		boolean limited = false;
		int fixedToSpawn = 0;

		if (room.templateIndex != 0) {
			if (settings2.townMode) {
				if (room.main) {
					if (room.templateIndex == 4 && room.edge)
						fixedToSpawn = 348;
				} else {
					if (room.templateIndex == 2) {
						Point p = room.cornerPoint;
						if (p != null && tiles[p.y * width + p.x].kind == 1 && grid.occupants[p.y * width + p.x] == null) {
							if (rng.nextInt(100) < 75) {
								boolean flip = (altRng.nextInt(2) == 0);
								grid.addMonster(340, p.x, p.y, flip, 2);
							}
						}
						fixedToSpawn = 287;
					} else if (tt.height != 0) {
						fixedToSpawn = tt.height;
						limited = tt.blocked;
					}
				}
			} else {
				// normal dungeon room
				if (room.templateIndex == 2) {
					int roll = rng.nextInt(100);
					if (settings2.cave) {
						fixedToSpawn = roll < 40 ? 248 : 251;
					} else {
						fixedToSpawn = roll < 60 ? 216 : 215;
					}
				} else if (tt.height != 0) {
					fixedToSpawn = tt.height;
					limited = tt.blocked;
				}
			}

			if (fixedToSpawn != 0) {
				final int typeId = fixedToSpawn;
				RoomData rt = DungeonData.roomDataFor(typeId);
				if (rt.maxCount > 0) {
					int capacity = rng.range(rt.minCount, rt.maxCount);
					for (int i = 0; i < capacity; ++i) {
						placeItemInRoom(room, typeId);
					}
					return;
				}
				placeItemInRoom(room, typeId);
				if (limited || (room.limited)) {
					return;
				}
			}
		}

		// Generic room content filling
		int chance = rng.nextInt(100);
		// "Big" means at least 49 tiles, for example 7x7. The top resource tier applies only when
		// no fixed item was chosen.
		boolean big = room.width * room.height >= 49 && fixedToSpawn == 0;

		switch (settings2.variant) {
			case 0:
			case 1:
				if (big && chance < 10) resources = 3;
				else if (chance < 35) resources = 2;
				else if (chance < 80) resources = 1;
				else resources = 0;
				break;
			case 2:
				if (big && chance < 10) resources = 4;
				else if (chance < 20) resources = 3;
				else if (chance < 60) resources = 2;
				else if (chance < 85) resources = 1;
				// else 0
				break;
			case 3:
				if (big && chance < 15) resources = 4;
				else if (chance < 30) resources = 3;
				else if (chance < 75) resources = 2;
				else if (chance < 85) resources = 1;
				break;
			case 4:
				if (big && chance < 20) resources = 4;
				else if (chance < 20) resources = 3;
				else if (chance < 40) resources = 3;
				else if (chance < 80) resources = 2;
				else if (chance < 90) resources = 1;
				break;
			default:
				if (big && chance < 10) resources = 5;
				else if (chance < 20) resources = 4;
				else if (chance < 40) resources = 3;
				else if (chance < 80) resources = 2;
				else if (chance < 90) resources = 1;
				else resources = 0;
		}

		if (room.limited) {
			resources = Math.min(resources, 1);
		}

		if (resources == 0)
			return;
		
		RoomData pickedBonus = null;
		int pickedCount = 0;
		int pickedFixed = 0;

		for (int i = 0; i < resources; ++i) {
			RoomData pick = null;
			// Redraws until the pick passes the per-room and global caps. Only picks with a
			// non-zero quota are tested against the caps.
			while (true) {
				int n = rng.nextInt(bossCount);
				pick = roomAt(n);
				if (pick.quota != 0) {
					if (settings2.maxPerRoom != 0 && pickedFixed >= settings2.maxPerRoom)
						continue;	
					
					if (attempts != 0 && loopCount >= attempts)
						continue;
				}
				break;
			}

			placeItemInRoom(room, pick.typeId);

			if (pick.quota > 0) {
				++pickedFixed;
				++loopCount;
			}
			if (pick.spawnChance > 0) {
				++pickedCount;
				// Only the first pick that passes its spawnChance roll becomes the bonus, and only
				// in rooms with at most 3 resources that are not limited.
				if (resources <= 3 && !room.limited && pickedBonus == null && rng.nextInt(100) < pick.spawnChance) {
					pickedBonus = pick;
				}
			}
		}

		if (pickedBonus != null) {
			// pickedCount counts every pick with a spawnChance, not only the bonus type. For
			// example, a range result of 4 with 2 such picks adds 2 more items; nothing is added
			// when the result is 2 or less.
			int extraNeeded = rng.range(pickedBonus.minCount, pickedBonus.maxCount) - pickedCount;
			if (extraNeeded > 0) {
				for (int i = 0; i < extraNeeded; ++i) {
					placeItemInRoom(room, pickedBonus.typeId);
				}
			}
		}
	}

	private void spawnNpc(Guild.Quest quest, boolean spawnReferals, Sector room) throws GenStuckException {
		Sector target = room;
		if (quest == null && !settings2.spawnNpcs)
			return;

		int npcId;
		int tag;
		boolean speakerInEntryRoom;
		if (quest != null) {
			if (quest.isStarted()
					&& quest.endNpcSpawnOnKillBossAlsoSpawnSpeakerInEntryRoomNpcId != 0
					&& quest.endNpcSpawnOnKillBossSpecId != 0) {
				npcId = quest.endNpcSpawnOnKillBossAlsoSpawnSpeakerInEntryRoomNpcId;
				tag = 1002;
				speakerInEntryRoom = true;
			} else {
				npcId = quest.isStarted() ? quest.endByNpcId : quest.startByNpcId;
				tag = quest.id;
				speakerInEntryRoom = false;
			}
		} else {
			tag = 1000;
			boolean special = false;
			if (settings2.specialNpc) {
				int itemCount = Guild.inst.stats.itemsLooted.getItemCount(115);
				// Rolled per mille, so this is 25% or 4%.
				int specialChance = (Guild.inst.getQuest(41).isComplete() ? itemCount - 1 : itemCount) <= 0
						&& Guild.inst.stats.getDngLevel(18) >= 20 ? 250 : 40;
				special = rng.nextInt(1000) < specialChance;
			}
			if (special) {
				npcId = 431;
				tag = 1004;
			} else {
				int[] npcIds = settings2.townMode ? DungeonData.townNpcIds : DungeonData.npcIds;
				npcId = npcIds[rng.nextInt(npcIds.length)];
				// Tag 1000 survives only when rescue is enabled, at least 3 persons have been
				// rescued, and the 12% roll succeeds. Otherwise the tag is 1001.
				if (!settings2.rescueNpcs || Guild.inst.stats.dngPersonsRescued < 3 || rng.nextInt(100) >= 12) {
					tag = 1001;
				}
			}
			speakerInEntryRoom = false;
		}

		Creature npc;
		Entity retinue;
		placed: {
			if (quest != null && !quest.isStarted() && quest.bStartNpcInEntryRoom || speakerInEntryRoom) {
				target = entryRoom;
				npc = placeNpc(target, npcId);
				retinue = null;
			} else if (room == null) {
				// pick a random room far enough from the entry room, relaxing the distance over time
				Sector entry = entryRoom;
				int entryX = entry.x + entry.width / 2;
				int entryY = entry.y + entry.height / 2;
				int minDx = areaWidth / 2 - settings.roomSpan / 2;
				int minDy = rows / 2 - settings.roomSpan / 2;
				npc = null;
				retinue = null;
				// Makes up to 100 random tries. Every 40 tries the minimum distance from the entry
				// shrinks to 75%, for example 20, then 15, then 11.
				for (int attempt = 0; attempt < 100; ++attempt) {
					target = (Sector) rooms.get(rng.nextInt(rooms.size()));
					if (isReserved(target) || target.depth > 3)
						continue;
					// In town mode, type 416 avoids non-main rooms for the first 50 tries only.
					if (npcId == 416 && settings2.townMode && !target.main && attempt < 50)
						continue;
					if (quest != null && quest.npcGenSpawnAlsoObjId != 0
							&& quest.bNpcGenSpawnAlsoObjExceptBuilding && target.main)
						continue;
					if (attempt != 0 && attempt % 40 == 0) {
						minDx = minDx * 75 / 100;
						minDy = minDy * 75 / 100;
					}
					// A room is rejected only when it is close on both axes. Edge rooms skip the
					// test when preferEdgeRooms is set.
					if (!(settings.preferEdgeRooms && target.edge)
							&& Math.abs(entryX - (target.x + target.width / 2)) < minDx
							&& Math.abs(entryY - (target.y + target.height / 2)) < minDy)
						continue;
					npc = placeNpc(target, npcId);
					if (npc != null) {
						if (npc.getType().retinueId != 0) {
							retinue = placeNpc(target, npc.getType().retinueId);
							// The NPC and its retinue must fit in the same room. Otherwise the NPC
							// is removed and the search goes on.
							if (retinue == null) {
								grid.removeCreature(npc);
								npc = null;
								continue;
							}
						}
						break placed;
					}
				}
				// Every try failed, so no NPC is placed and generation continues.
				target = null;
			} else {
				npc = placeNpc(room, npcId);
				if (npc == null) {
					// An explicit room that cannot hold the NPC is fatal. Failures for referrals,
					// wagon or retinue further down are not.
					throw new GenStuckException(true, "no place for npc");
				}
				retinue = null;
			}
		}

		if (npc == null && DungeonData.roomDataFor(npcId).retinueId != 0) {
			Log.print("skip npc with retinue: " + npcId);
		}
		if (npc != null) {
			npc.tag = tag;
			if (npc.type.typeId == 416 && target.main && target.decor != 8 && !target.link
					&& !Util.equalsAny2(target.templateIndex, 3, 2) && !Util.equalsAny3(target.kind, 4, 5, 13)) {
				target.decor = 13;
			}
			if (spawnReferals && quest.endByNpcSpawnReferals != null) {
				for (int i = 0; i < quest.endByNpcSpawnReferals.length; ++i) {
					Entity referal = placeNpc(target, quest.endByNpcSpawnReferals[i]);
					if (referal == null) {
						throw new GenStuckException(false, "no place for referal");
					}
					referal.tag = quest.id + 2000;
				}
			}
			if (quest != null) {
				int npcGenSpawnAlsoObjId = quest.npcGenSpawnAlsoObjId;
				if (npcGenSpawnAlsoObjId != 0) {
					Entity wagon = placeObject(target, npcGenSpawnAlsoObjId, 0, false, true, true, null,
							false, true);
					if (wagon == null) {
						throw new GenStuckException(false, "no place for wagon");
					}
					wagon.tag = 1200;
				}
			}
			// In the entry-room and explicit-room paths the retinue has not been placed yet, so it
			// is placed here.
			if (npc.getType().retinueId != 0) {
				if (retinue == null) {
					retinue = placeNpc(target, npc.getType().retinueId);
					if (retinue == null) {
						throw new GenStuckException(false,
								"no place for npc retinue " + npc.getType().retinueId + " " + target.width + "x" + target.height);
					}
				}
				retinue.tag = speakerInEntryRoom ? 1006 : 1005;
			}
		}
	}

	private Creature placeNpc(Sector room, int typeId) {
		Placement spot = findSpot(room, true, 0, true, true, null, false, null, false, true);
		if (spot == null)
			return null;
		boolean flip = altRng.nextInt(2) == 0;
		return grid.addMonster(typeId, spot.x, spot.y, flip, 0);
	}

	private Entity placeObject(Sector room, int objectId, int spacing, boolean useEdgeSpot, boolean blocking,
			boolean central, Point near, boolean exact, boolean reachable) {
		ObjectType type = (ObjectType) DungeonData.objectTypes.get(objectId);
		// The flip value is drawn from altRng only for flippable types that are not on an edge
		// spot.
		boolean flip = type.flippable && !useEdgeSpot ? altRng.nextInt(2) == 0 : false;
		Placement spot;
		if (useEdgeSpot) {
			spot = findEdgeSpot(room, type);
		} else {
			spot = findSpot(room, blocking, spacing, true, central, type, flip, near, exact, reachable);
		}
		if (spot == null)
			return null;
		return grid.addObject(type, spot.x, spot.y, spot.dir);
	}

	private void scatterTileVariant(Sector room, byte fromValue, byte toValue) {
		// The sample count is area × (50..99) × 0.0009. A 10x10 room gets 4 to 8 samples. Samples
		// can repeat, and only kind-1 tiles holding fromValue at this room's level change.
		int count = (int) (room.width * room.height * (altRng.nextInt(50) + 50) * 0.0009F);
		for (int i = 0; i < count; ++i) {
			int dx = altRng.nextInt(room.width);
			int dy = altRng.nextInt(room.height);
			int idx = (room.y + dy) * width + room.x + dx;
			if (tiles[idx].matches(1, fromValue) && tileRoomIds[idx] == room.level) {
				tiles[idx].value = toValue;
			}
		}
	}
	
	/**
	 * Filled rooms and fixed-size templates get no blueprints. In town mode, non-main rooms use
	 * CORRIDOR_TYPES.
	 */
	private void spawnMonsters() {
		for (int i = 0; i < rooms.size(); ++i) {
			Sector room = (Sector) rooms.get(i);
			if (room.filled || roomTemplates[room.templateIndex].fixedSize) continue;
			
			Blueprint[] types = (settings2.townMode && !room.main) ? CORRIDOR_TYPES : ROOM_TYPES;
			for (final Blueprint m : types) {
				// In town mode, maxCount is the threshold when it is non-zero. A blueprint applies
				// only once the monster count reaches that threshold.
				int minCount = settings2.townMode ? (m.maxCount != 0 ? m.maxCount : m.minCount) : m.minCount;
				if (grid.monsterCount >= minCount)
					placeChildRooms(room, m, null, false);
			}
		}
	}

	/**
	 * Finds a path over a half-resolution grid whose cell (hx, hy) is tile (2hx+1, 2hy+1), then
	 * carves it. A tile centre at (7, 5) maps to cell (3, 2). Throws a fatal GenStuckException
	 * when the target cell cannot be reached.
	 */
	private void carveCorridor(Sector from, Sector to, int[] costs,
		PriorityQueue queue, TreeMap map) throws GenStuckException {
		// precompute half-grid cell costs
		int hw = width / 2;
		Point fromC = new Point((from.centerX() - 1) / 2, (from.centerY() - 1) / 2);
		Point toC = new Point((to.centerX() - 1) / 2, (to.centerY() - 1) / 2);
		for (int hy = 0; hy * 2 + 1 < height; ++hy)
		{
			for (int hx = 0; hx * 2 + 1 < width; ++hx)
			{
				int idx = hy * hw + hx;
				Tile tile = tiles[(hy * 2 + 1) * width + (hx * 2 + 1)];
				if (tile.kind == 2)
				{
					costs[idx] = 1000;
				} else if (tile.kind == 1)
				{
					costs[idx] = Util.equalsAny4(tile.value, 1, 2, 11, 8) ? 2 : 9;
				} else if (tile.kind == 0)
				{
					costs[idx] = 10;
				} else if (tile.kind == 127)
				{
					// A cost of 0 marks the cell as impassable, because the search skips zero-cost
					// neighbours.
					costs[idx] = 0;
				} else if (tile.kind == 4)
				{
					// A kind-4 cell is impassable only when both the tile above it and the tile to
					// its left are unblocked.
					costs[idx] = !tiles[hy * 2 * width + (hx * 2 + 1)].isBlocked()
						&& !tiles[(hy * 2 + 1) * width + hx * 2].isBlocked() ? 0 : 2;
				} else
				{
					costs[idx] = 100;
				}
			}
		}
		// A* search over the half-cell map
		queue.clear();
		map.clear();
		PathNode start = new PathNode(fromC.x, fromC.y);
		queue.add(start);
		map.put(fromC.key(), start);
		Point curPos = new Point();
		PathNode node;
		while ((node = (PathNode) queue.poll()) != null) {
			if (node.x == toC.x && node.y == toC.y)
				break;
			for (int dir = 0; dir < 4; ++dir) {
				curPos.x = node.x;
				curPos.y = node.y;
				curPos.step(dir);
				// (width - 1) / 2 is the number of half cells. For width 21, hx runs 0..9, so the
				// last tile used is column 19.
				if (curPos.x < 0 || curPos.x >= (width - 1) / 2)
					continue;
				if (curPos.y < 0 || curPos.y >= (height - 1) / 2)
					continue;
				int cost = costs[curPos.y * hw + curPos.x];
				if (cost == 0)
					continue;
				int totalCost = node.cost + cost;
				// Each change of direction costs 1 extra, which favours straight corridors. The
				// first step from the start has no direction to compare against.
				if (dir != node.dir && node != start)
					++totalCost;
				final int hh = curPos.key();
				PathNode existing = (PathNode) map.get(hh);
				if (existing != null && totalCost >= existing.cost)
					continue;
				PathNode neu = new PathNode(curPos.x, curPos.y);
				neu.cost = totalCost;
				neu.parent = node;
				neu.dir = dir;
				totalCost = totalCost + curPos.distance(toC);
				neu.estimate = totalCost;
				// Adds a further 1 to the estimate when the cell shares neither row nor column
				// with the target, since at least one more turn is then needed.
				if (curPos.x != toC.x && curPos.y != toC.y)
					++totalCost;
				neu.estimate = totalCost;
				map.put(hh, neu);

				// Remove any previous entry for the same position
				for (Iterator it = queue.iterator(); it.hasNext();) {
					PathNode n = (PathNode) it.next();
						if (n.x != neu.x || n.y != neu.y)
						continue;
					it.remove();
					break;
				}
					queue.add(neu);
			}
		}
				if (node == null) {
			throw new GenStuckException(true, "no room connection " + from.x + "," + from.y + "-"
						+ to.x + "," + to.y + " - " + dungeonId);
		}
				// A corridor is a link only outside town mode, between two linkable sectors of the
				// same kind 6, 7, 8 or 9 whose levels differ by exactly 1. Kinds 7 and 9 must also
				// share x; the others must share y.
				final boolean crossEdge = from.kind == 7 || from.kind == 9;
				boolean linkable = !settings2.townMode
					&& from.link && to.link
						&& from.kind == to.kind
						&& (crossEdge || from.kind == 6 || from.kind == 8)
						&& Math.abs(from.level - to.level) == 1;
				if (linkable) {
					if (crossEdge) {
						if (from.x != to.x)
							linkable = false;
					} else {
						if (from.y != to.y)
							linkable = false;
			}
		}
				// Carve the corridor line by walking the parent point list backwards
				while (node != null && node.parent != null) {
						curPos.x = node.x * 2 + 1;
						curPos.y = node.y * 2 + 1;

			// Carve the actual path cells along this corridor segment
						int carveAdj = 0;
						while (true) {
					Tile tc = tiles[curPos.y * width + curPos.x];
					// Kind-2 tiles are only marked visited and keep their kind.
					if (tc.kind == 2) {
						tc.markVisited((byte) 1);
					} else {
						boolean doorSide = false;
						if (linkable) {
							if (crossEdge) {
								// On the column or row just outside the source sector, a linked
								// corridor gets value 8. This happens only when neither neighbour
								// across the corridor already has a door, so two such tiles never
								// sit side by side.
								if (curPos.x == from.x - 2 || curPos.x == from.x + from.width + 1) {
									doorSide = !tiles[(curPos.y - 1) * width + curPos.x].hasDoor()
											&& !tiles[(curPos.y + 1) * width + curPos.x].hasDoor();
								}
							} else if (curPos.y == from.y - 2
									|| curPos.y == from.y + from.height + 1) {
								doorSide = !tiles[curPos.y * width + (curPos.x - 1)].hasDoor()
										&& !tiles[curPos.y * width + (curPos.x + 1)].hasDoor();
							}
						}

						if (tc.kind == 0 || doorSide && tc.isCarvable()) {
							tc.carve((byte) 1, doorSide ? (byte) 8 : (byte) 1);
							// -1 in tileRoomIds marks corridor tiles. scatterTileVariant relies on
							// this to leave them untouched.
							tileRoomIds[curPos.y * width + curPos.x] = -1;
						}
					}
					if (carveAdj == 1)
						break;
					curPos.stepBack(node.dir);
					++carveAdj;
				}

								node = node.parent;
			}
	}
}
