package com.mimeno.jcross.dungen;

import com.mimeno.jcross.guild.Guild;
import com.mimeno.util.Util;

import java.util.ArrayList;

public class Dungen {
	public static final DungeonConfig[] DUNGEON_TYPES;
	public int genCount;
	public int genValue;
	public boolean genFlag;
	private ArrayList monsterTypes;
	private int extraCount;
	private int extraLevel;
	private int extraLimit;
	private DungeonConfig config;
	private DungeonData.Level level;
	private DungeonData.LevelParams params;
	private DungeonData.Tile[] tiles;
	private int width;
	private int height;
	private int fieldWidth;
	private int fieldHeight;
	private short[] roomIds;
	private Room entryRoom;
	private Room bossRoom;
	private Room guardRoom;
	private Util.Point specialPos;
	private boolean horizontal;
	private boolean atOrigin;
	private DungeonData.MapObject entranceMarker;
	private boolean extraBoss;
	private Util.Rnd rnd;
	private ArrayList rooms;

	public static class GenStuckException extends Exception {
		/**
		 * Every throw in this class sets fatal to true.
		 */
		boolean fatal;

		GenStuckException(boolean fatal, String message) {
			super(message);
			this.fatal = fatal;
		}
	}

	// Applies the shape to the room; when split is set the room is divided and a second room is added.
	private void shapeRoom(Room room, int shape, int kind, boolean split) {
		room.shape = shape;
		room.kind = kind;
		Room half;
		if (split) {
			// The second room starts as a copy of the whole rectangle, and its id is its index in
			// rooms, so rooms.get(roomIds[i]) resolves to it.
			half = new Room(room.x, room.y, room.width, room.height, rooms.size());
			rooms.add(half);
			half.divided = true;
			room.divided = true;
			half.shape = shape;
			half.kind = kind;
			half.restricted = room.restricted;
		} else {
			half = null;
		}
		int wallVariant = 0;
		if (shape == 1) {
			// pillars in the four corners
			for (int cy = 0; cy < 2; cy++) {
				for (int cx = 0; cx < 2; cx++) {
					// (height-1)*cy and (width-1)*cx select the first or last row and column.
					tiles[(room.y + (room.height - 1) * cy) * width + room.x + (room.width - 1) * cx].setType((byte) 2);
				}
			}
		} else if (shape == 19) {
			// rounded corners: the outer corner tile is removed, its neighbours become walls
			for (int cy = 0; cy < 2; cy++) {
				for (int cx = 0; cx < 2; cx++) {
					for (int dy = 0; dy < 2; dy++) {
						for (int dx = 0; dx < 2; dx++) {
							// Within each 2x2 corner block, the outermost tile (dy==cy and dx==cx)
							// is cleared and its two edge neighbours become walls. The inner
							// diagonal tile is left as it is.
							int index = (room.y + dy + (room.height - 2) * cy) * width + room.x + dx + (room.width - 2) * cx;
							if (cy == dy || cx == dx) {
								if (cy == dy && cx == dx) {
									tiles[index].setType((byte) 0);
									// A room id of -1 marks a tile that belongs to no room.
									roomIds[index] = -1;
								} else {
									tiles[index].setType((byte) 2);
								}
							}
						}
					}
				}
			}
		} else if (shape == 2) {
			// cut 2x2 blocks off the four corners
			for (int cy = 0; cy < 2; cy++) {
				for (int cx = 0; cx < 2; cx++) {
					for (int dy = 0; dy < 2; dy++) {
						for (int dx = 0; dx < 2; dx++) {
							int index = (room.y + dy + (room.height - 2) * cy) * width + room.x + dx + (room.width - 2) * cx;
							tiles[index].setType((byte) 0);
							roomIds[index] = -1;
						}
					}
				}
			}
		} else if (shape == 3) {
			// cut 2x4 blocks off the top of both sides
			for (int side = 0; side < 2; side++) {
				for (int dy = 0; dy < 4; dy++) {
					for (int dx = 0; dx < 2; dx++) {
						int index = (room.y + dy) * width + room.x + dx + (room.width - 2) * side;
						tiles[index].setType((byte) 0);
						roomIds[index] = -1;
					}
				}
			}
		} else if (Util.isOneOf(shape, 6, 8, 7, 9)) {
			// a three tiles thick wall through the middle; shapes 8 and 9 leave a passage in it
			if (params.forest && Util.isOneOf(shape, 8, 9)) {
				room.center = new Util.Point(room.x + room.width / 2, room.y + room.height / 2);
			}
			DungeonData.LevelParams levelParams = params;
			if (levelParams.forest) {
				wallVariant = 4;
			} else if (levelParams.natural) {
				wallVariant = 3;
			}
			int passVariant;
			if (levelParams.natural) {
				passVariant = 11;
			} else {
				passVariant = 2;
			}
			if (Util.isOneOf(shape, 6, 8)) {
				int halfWidth = room.width / 2;
				int y = room.y;
				int midY = room.height / 2 + y;
				for (; y < room.y + room.height; y++) {
					for (int x = room.x + halfWidth - 1; x < room.x + halfWidth + 2; x++) {
						if (shape == 8 && y == midY) {
							tiles[width * y + x].set((byte) 1, (byte) passVariant);
						} else {
							tiles[width * y + x].set((byte) 4, (byte) wallVariant);
						}
					}
				}
				// Shapes 6 to 9 dereference the second room, so they are only valid with split
				// set. Worked example: a room at x 0 with width 11 gives halfWidth 5 and wall
				// columns 4 to 6. This room keeps columns 0 to 3 (width 4), and the second room
				// gets width 11-5-2 = 4 and x 0+7, covering columns 7 to 10.
				int oldWidth = half.width;
				room.width = halfWidth - 1;
				int newWidth = half.width = oldWidth - halfWidth - 2;
				half.x += oldWidth - newWidth;
			} else {
				int halfHeight = room.height / 2;
				int midX = room.x + room.width / 2;
				for (int y = room.y + halfHeight - 1; y < room.y + halfHeight + 2; y++) {
					for (int x = room.x; x < room.x + room.width; x++) {
						if (shape == 9 && x == midX) {
							tiles[width * y + x].set((byte) 1, (byte) passVariant);
						} else {
							tiles[width * y + x].set((byte) 4, (byte) wallVariant);
						}
					}
				}
				int oldHeight = half.height;
				room.height = halfHeight - 1;
				int newHeight = half.height = oldHeight - halfHeight - 2;
				half.y += oldHeight - newHeight;
			}
		} else if (shape >= 15 && shape <= 18) {
			// cut one quarter off the room, the shape selects the corner
			int roomWidth = room.width;
			int cutWidth = roomWidth / 2;
			int roomHeight = room.height;
			int cutHeight = roomHeight / 2;
			// Cut sizes are rounded up to even: a width of 7 gives 3, which becomes 4. Shapes 16
			// and 18 cut from the right side, 17 and 18 from the bottom, and 15 from the top-left.
			if ((cutWidth & 1) == 1) {
				cutWidth++;
			}
			if ((cutHeight & 1) == 1) {
				cutHeight++;
			}
			int offsetX = shape != 16 && shape != 18 ? 0 : roomWidth - cutWidth;
			int offsetY = shape != 17 && shape != 18 ? 0 : roomHeight - cutHeight;
			for (int dy = 0; dy < cutHeight; dy++) {
				for (int dx = 0; dx < cutWidth; dx++) {
					int index = (room.y + offsetY + dy) * width + room.x + offsetX + dx;
					tiles[index].setType((byte) 0);
					roomIds[index] = -1;
				}
			}
		}
		// The second room is initialised only after its rectangle has been shrunk and its tiles
		// shaped.
		if (half != null) {
			initRoom(half);
		}
	}

	// weighted pick: roll is below the sum of all weights
	private DungeonData.MonsterType pickMonsterType(int roll) {
		// Returns null when roll is at least the sum of all weights. A negative roll returns the
		// first type.
		for (int k = 0; k < monsterTypes.size(); k++) {
			DungeonData.MonsterType type = (DungeonData.MonsterType) monsterTypes.get(k);
			int weight = type.weight;
			if (roll < weight) {
				return type;
			}
			roll -= weight;
		}
		return null;
	}

	private void placeFeatures(boolean large) {
		DungeonData.LevelParams levelParams = params;
		int min = large ? levelParams.largeFeatureMin : levelParams.featureMin;
		DungeonData.LevelParams levelParams2 = params;
		int max;
		if (large) {
			max = levelParams2.largeFeatureMax;
		} else {
			max = levelParams2.featureMax;
		}
		if (max <= 0) {
			return;
		}
		int count = rnd.between(min, max);
		if (count <= 0) {
			return;
		}
		int objectId = large ? 55 : 15;
		// Rooms are picked at random for at most twice the room count, so fewer features than
		// count may be placed.
		int attempts = rooms.size() * 2;
		int placed = 0;
		for (int attempt = 0; attempt < attempts; attempt++) {
			int index = rnd.next(rooms.size());
			Room room = (Room) rooms.get(index);
			// Entry rooms, kind 12 rooms, and rooms that are flagged or already hold a feature are
			// skipped.
			if (!room.isEntry && !room.noFeatures && !room.hasFeature && room.kind != 12
					&& placeObjectInRoom(room, objectId, 0, false, true, true, null, false, false) != null) {
				room.hasFeature = true;
				if (++placed >= count) {
					return;
				}
			}
		}
	}

	private void placeBosses(Guild.Quest quest) throws GenStuckException {
		int bossId = params.bossId;
		int maluItem = 113;
		if (bossId != 0) {
			Room room;
			DungeonData.Monster boss;
			// With edge entries the boss goes into bossRoom and fails hard if it does not fit.
			// Otherwise placeMonster chooses the spot.
			if (config.edgeEntry && (room = this.bossRoom) != null) {
				boss = placeMonsterInRoom(room, bossId);
				if (boss == null) {
					throw new GenStuckException(true, "no space for boss");
				}
				room.hasBoss = true;
				boss.mode = 1101;
			} else {
				boss = placeMonster(bossId);
				Util.Point pos = boss.pos;
				// The boss's tile is used to look up its room, which assumes placeMonster puts it
				// on a tile with a room id.
				room = (Room) rooms.get(roomIds[pos.y * width + pos.x]);
			}
			int dropItem;
			// A drop item is only set while the level's find has not yet been recorded.
			if (params.forest) {
				if (!Guild.inst.isForestMaluFound(level.number, true)) {
					dropItem = 113;
				} else {
					dropItem = 0;
				}
			} else if (!Guild.inst.isDungeonShardFound(level.number)) {
				dropItem = 142;
			} else {
				dropItem = 0;
			}
			setupBoss(boss, true, dropItem, quest);
			DungeonData.MonsterType type = boss.getType();
			Guild.Quest eventQuest = Guild.inst.getQuest(25);
			if (level.number == eventQuest.eventDungeonLvl && eventQuest.isStarted()) {
				DungeonData.Monster eventBoss = placeMonsterInRoom(room, 413);
				if (eventBoss == null) {
					throw new GenStuckException(true, "no space for boss2");
				}
				setupBoss(eventBoss, false, 0, null);
				room.decor = 10;
			} else {
				int companionId = type.companionId;
				// A companion is only added when the boss carries a drop item.
				if (companionId != 0 && dropItem != 0) {
					placeMonsterInRoom(room, companionId);
				} else if (type.id == 267 && room.decor != 8 && !room.divided && !Util.isOneOf(room.kind, 3, 2)
						&& !Util.isOneOf(room.shape, 4, 5, 13)) {
					room.decor = 13;
				}
			}
			addMinions(type, room);
		}
		int guardBossId = params.guardBossId;
		if (guardBossId != 0) {
			Room room = this.guardRoom;
			if (room != null) {
				DungeonData.Monster guard = placeMonsterInRoom(room, guardBossId);
				if (guard == null) {
					throw new GenStuckException(true, "no space for boss");
				}
				if (specialPos != null) {
					guard.mode = 1100;
				}
				room.hasBoss = true;
				setupBoss(guard, false, !params.forest || Guild.inst.isForestMaluFound(level.number, false) ? 0 : maluItem, null);
				addMinions(guard.getType(), room);
				// This return skips the extra boss whenever a guard room exists.
				return;
			}
		}
		if (extraBoss) {
			DungeonData.Monster monster = placeMonster(417);
			Util.Point pos = monster.pos;
			Room room = (Room) rooms.get(roomIds[pos.y * width + pos.x]);
			addMinions(monster.getType(), room);
		}
	}

	private void surroundRoom(Room room) {
		// Rectangular shapes only touch the ring just outside the room. The four diagonal corner
		// tiles are not included.
		if (Util.isOneOf(room.shape, 0, 4, 5, 10, 11, 12, 13)) {
			// only the ring of tiles around the room
			int above = room.y - 1;
			int below = room.y + room.height;
			for (int x = room.x; x < room.x + room.width; x++) {
				processBorderTile(room, x, above, false, false);
				processBorderTile(room, x, below, false, false);
			}
			int left = room.x - 1;
			int right = room.x + room.width;
			for (int y = room.y; y < room.y + room.height; y++) {
				processBorderTile(room, left, y, true, false);
				processBorderTile(room, right, y, true, false);
			}
			return;
		}
		// Shaped rooms process their whole bounding box plus a one-tile margin. The box is clamped
		// so the outermost row and column of the grid are never visited.
		int maxY = Math.min(room.y + room.height, height - 2);
		int maxX = Math.min(room.x + room.width, width - 2);
		for (int y = Math.max(room.y - 1, 1); y <= maxY; y++) {
			for (int x = Math.max(room.x - 1, 1); x <= maxX; x++) {
				processBorderTile(room, x, y, false, true);
			}
		}
	}

	// exit in the top or right wall of the room
	private void placeExit(Room room) throws GenStuckException {
		int side = 0;
		int x = 0;
		int y = 0;
		int tries = 15;
		int step;
		while (true) {
			step = 1;
			if (tries < 0) {
				break;
			}
			side = rnd.next(2);
			// The offset runs from 1 to length-2, so x-1 and x+1 (or y-1 and y+1) stay within the
			// room's span.
			int offset = rnd.next((side == 0 ? room.width : room.height) - 2) + 1;
			if (side == 0) {
				x = offset + room.x;
				y = room.y - 1;
				// The top-wall exit needs three wall tiles in a row and three object-free floor
				// tiles inside. Outside it needs three empty tiles, unless it lies on row 0.
				if (tiles[y * width + x].type == 2 && tiles[y * width + x - 1].type == 2 && tiles[y * width + x + 1].type == 2) {
					int insideY = y + 1;
					if (tiles[width * insideY + x].isFloor() && tiles[width * insideY + x - 1].isFloor()
							&& tiles[width * insideY + x + 1].isFloor()) {
						DungeonData.MapObject[] objects = level.objects;
						if (objects[insideY * width + x] == null && objects[insideY * width + x - 1] == null
								&& objects[insideY * width + x + 1] == null) {
							if (y == 0) {
								break;
							}
							int outsideY = y - 1;
							if (tiles[outsideY * width + x].type == 0 && tiles[outsideY * width + x - 1].type == 0
									&& tiles[outsideY * width + x + 1].type == 0) {
								break;
							}
						}
					}
				}
			} else {
				x = room.x + room.width;
				y = offset + room.y;
				if (tiles[y * width + x].type == 2) {
					int upY = y - 1;
					if (tiles[upY * width + x].type == 2) {
						int downY = y + 1;
						if (tiles[downY * width + x].type == 2 && tiles[width * y + x - 1].isFloor() && tiles[width * upY + x - 1].isFloor()
								&& tiles[width * downY + x - 1].isFloor()) {
							DungeonData.MapObject[] objects = level.objects;
							if (objects[y * width + x - 1] == null && objects[upY * width + x - 1] == null
									&& objects[downY * width + x - 1] == null) {
								if (x == width - 1) {
									break;
								}
								if (tiles[y * width + x + 1].type == 0 && tiles[upY * width + x + 1].type == 0
										&& tiles[downY * width + x + 1].type == 0) {
									break;
								}
							}
						}
					}
				}
			}
			tries--;
		}
		if (tries <= 0) {
			throw new GenStuckException(true, "no place for exit");
		}
		room.hasExit = true;
		int index = y * width + x;
		tiles[index].set((byte) 5, (byte) 3);
		if (side != 0) {
			// On the right wall the neighbours are the tiles above and below, one row (width)
			// apart.
			step = width;
		}
		// Both tiles next to the exit become walls with variant 12.
		tiles[index - step].set((byte) 2, (byte) 12);
		tiles[index + step].set((byte) 2, (byte) 12);
	}

	private void placeEntry() throws GenStuckException {
		int x;
		int y;
		if (config.edgeEntry) {
			// entry on the border of the field, one of three edges
			int edge = rnd.next(3);
			x = 0;
			y = 0;
			search: for (int pass = 0; pass < 3; pass++) {
				// (dx, dy) points inward from the border tile. When the layout is not horizontal,
				// the axes are swapped.
				int dx = -1;
				int dy;
				if (edge == 0) {
					if (atOrigin) {
						dx = 1;
					}
					dy = 0;
				} else if (edge == 1) {
					dx = 0;
					dy = 1;
				} else {
					dx = 0;
					if (edge == 2) {
						dy = -1;
					} else {
						dy = 0;
					}
				}
				boolean horizontal = this.horizontal;
				if (!horizontal) {
					int swap = dy;
					dy = dx;
					dx = swap;
				}
				int startX;
				int startY;
				if (edge == 0) {
					if (!atOrigin) {
						if (!horizontal) {
							startY = fieldHeight - 1;
							startX = 0;
						} else {
							startX = fieldWidth - 1;
							startY = 0;
						}
					} else {
						startX = 0;
						startY = 0;
					}
				} else {
					if (!atOrigin) {
						// The other edges start edgeSpan+6 tiles back from the far end, unless the
						// layout is at the origin.
						int margin = config.edgeSpan + 6;
						if (!horizontal) {
							startY = fieldHeight - margin;
							startX = 0;
						} else {
							startX = fieldWidth - margin;
							startY = 0;
						}
					} else {
						startX = 0;
						startY = 0;
					}
					if (edge == 2) {
						if (horizontal) {
							startY = fieldHeight - 1;
						} else {
							startX = fieldWidth - 1;
						}
					}
				}
				// Spacing is a third of the edge length for edge 0 and half of it otherwise.
				int spacing = (dx != 0 ? fieldWidth : fieldHeight) / (edge == 0 ? 3 : 2);
				Util.Point point = new Util.Point();
				for (int attempt = 0; attempt < 60; attempt++) {
					int offset;
					if (edge == 0) {
						int range;
						if (this.horizontal) {
							range = fieldHeight;
						} else {
							range = fieldWidth;
						}
						range -= 6;
						offset = rnd.next(range);
					} else {
						offset = rnd.next(config.edgeSpan);
					}
					// The +3 keeps the entry three tiles from the edge start. On edge 0 the range
					// is shortened by 6, so the position falls between 3 and size-4.
					int position = offset + 3;
					point.x = startX;
					point.y = startY;
					if (dx == 0) {
						point.x = position + startX;
					} else {
						point.y = position + startY;
					}
					if (canPlaceEntryAt(point, dx, dy, spacing)) {
						x = point.x;
						y = point.y;
						int insideY = y + dy;
						int insideIndex = width * insideY + x + dx;
						if (canConnect(y * width + x, insideIndex, dx)) {
							Room room = (Room) rooms.get(roomIds[insideIndex]);
							if (!room.restricted && room.kind != 16 && !room.divided
									&& (attempt < 15 ? room.width * room.height <= 25 : attempt >= 25 || room.width * room.height <= 35)) {
								entryRoom = room;
								DungeonData.MapObject entrance = level.entrance;
								Util.Point entrancePos = entrance.pos;
								int insideX = x + dx;
								entrancePos.x = insideX;
								entrancePos.y = insideY;
								entrance.setDirection(dx, dy);
								DungeonData.MapObject marker = new DungeonData.MapObject((DungeonData.MapObjectType) DungeonData.OBJECT_TYPES.get(52));
								entranceMarker = marker;
								Util.Point markerPos = marker.pos;
								markerPos.x = insideX;
								markerPos.y = insideY;
								// The marker sits one tile above the entrance when it faces along
								// x, and one tile to the right otherwise.
								if (dx != 0) {
									markerPos.y = insideY - 1;
								} else {
									markerPos.x = insideX + 1;
								}
								marker.sideways = dy == 0;
								break search;
							}
						}
					}
				}
				// Edges are tried in turn from a random start, three passes with up to 60 attempts
				// each.
				edge++;
				edge %= 3;
			}
		} else {
			// entry in the top or right wall of a small room
			x = 0;
			y = 0;
			search: for (int attempt = 0; attempt < 60; attempt++) {
				int index = rnd.next(rooms.size());
				Room room = (Room) rooms.get(index);
				if (!room.divided && (attempt < 15 ? room.width * room.height <= 25 : attempt >= 25 || room.width * room.height <= 35)) {
					int tries = 15;
					while (true) {
						if (tries >= 0) {
							int side = rnd.next(2);
							int offset = rnd.next((side == 0 ? room.width : room.height) - 2) + 1;
							int roomX = room.x;
							y = room.y;
							if (side != 0) {
								x = roomX + room.width;
								y += offset;
								if (tiles[y * width + x].type != 2) {
									tries--;
									continue;
								}
								int upY = y - 1;
								if (tiles[upY * width + x].type != 2) {
									tries--;
									continue;
								}
								int downY = y + 1;
								if (tiles[downY * width + x].type != 2 || !tiles[width * y + x - 1].isFloor()) {
									tries--;
									continue;
								}
								// Tiles outside the wall must be empty or wall, unless the wall is
								// on the last column.
								if (x != width - 1 && (!Util.isOneOf(tiles[width * y + x + 1].type, 0, 2)
										|| !Util.isOneOf(tiles[upY * width + x + 1].type, 0, 2)
										|| !Util.isOneOf(tiles[downY * width + x + 1].type, 0, 2))) {
									tries--;
									continue;
								}
								DungeonData.MapObject entrance = level.entrance;
								Util.Point entrancePos = entrance.pos;
								// On the right wall the entrance object goes on the floor tile
								// just inside, at x-1.
								entrancePos.x = x - 1;
								entrancePos.y = y;
								entrance.sideways = true;
							} else {
								x = roomX + offset;
								y--;
								if (tiles[y * width + x].type != 2 || tiles[y * width + x - 1].type != 2 || tiles[y * width + x + 1].type != 2) {
									tries--;
									continue;
								}
								int insideY = y + 1;
								if (!tiles[width * insideY + x].isFloor()) {
									tries--;
									continue;
								}
								if (y != 0) {
									int outsideY = y - 1;
									if (!Util.isOneOf(tiles[width * outsideY + x].type, 0, 2) || !Util.isOneOf(tiles[width * outsideY + x - 1].type, 0, 2)
											|| !Util.isOneOf(tiles[outsideY * width + x + 1].type, 0, 2)) {
										tries--;
										continue;
									}
								}
								DungeonData.MapObject entrance = level.entrance;
								Util.Point entrancePos = entrance.pos;
								entrancePos.x = x;
								entrancePos.y = insideY;
								entrance.sideways = false;
							}
						}
						// When the tries run out, this room is abandoned and the outer loop picks
						// another.
						if (tries <= 0) {
							break;
						}
						entryRoom = room;
						break search;
					}
				}
			}
		}
		Room entry = entryRoom;
		// entryRoom is only set on success, so failing every attempt ends generation with a fatal
		// error.
		if (entry == null) {
			throw new GenStuckException(true, "no space for entry");
		}
		entry.isEntry = true;
		// Entry tiles share type 5 with the exit. Variant 1 marks an edge entry and variant 0 a
		// wall entry.
		tiles[y * width + x].set((byte) 5, config.edgeEntry ? (byte) 1 : (byte) 0);
	}
}
