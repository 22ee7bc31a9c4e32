/*
 * Runs one deferred step of the game screen, chosen by the action code fixed at construction, so
 * the activity can post the same kind of object for many different delayed jobs. Nearly every
 * branch first checks game.boardView and does nothing once it is null. Action 2 handles a solved
 * puzzle: it saves the state and scores the solve from the clue lines, minus penalties for
 * mistakes and hints. It then records the result in several stores, persists the
 * recently-completed list, logs analytics and shows the result dialog. Action 12 drives automatic
 * solving by setting one cell per run and posting game.demoTimeout again. Most of the remaining
 * actions hide a toolbar after its animation or refresh parts of the board.
 */
package unnamed;

import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.PixelImageView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.AutoTitleText;
import com.mimeno.views.ShimmerButton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deferred step of the game screen; the action code selects which step runs.
 */
public final class ActionTask implements Runnable
{
	/**
	 * The activity whose fields every action reads and changes; each run reads them afresh, so one
	 * instance can be posted more than once.
	 */
	public final GA game;
	/**
	 * Selects the branch in run; any code without its own case falls to the default, which only
	 * refreshes the board's HUD.
	 */
	public final int action;

	public ActionTask(GA game, int action)
	{
		this.action = action;
		this.game = game;
	}

	/**
	 * Hides the swipe layout and shows the right-hand one in its place.
	 */
	private void revealNextView()
	{
		GA activity = game;
		// Like most actions, this is a no-op once the board view is gone.
		if (activity.boardView == null) return;

		activity.swipeLayout.clearAnimation();
		activity.footerLayout.setVisibility(View.INVISIBLE);

		GA.alignToSide(activity.rightSwipeLayout, activity.panelOnLeft);

		activity.rightSwipeLayout.setVisibility(View.VISIBLE);
		// Relayout after the visibility changes so the right-hand layout takes the freed space.
		activity.refreshLayout();
	}

	@Override
	public void run()
	{
		final GA game = this.game;
		switch (action) {
			case 0:
			{
				if (game.boardView == null)
					break;
				// While an animation runs, the pending request is dropped rather than kept.
				if (game.animating) {
					game.checkRequest = 0;
					break;
				}
				boolean changed;
				// Bit 1 of checkRequest asks for the full check. If autoFillNextCell returns true,
				// the break skips the reset below, so the request stays set for a later run.
				if ((game.checkRequest & 1) != 0) {
					if (game.autoFillNextCell(true))
						break;

					// With either auto option, solveLines runs with finished held true only for
					// the call. changed stays false, so the handles are not refreshed here.
					if (game.crossOutCompleteLine || game.autoCheck5) {
						game.finished = true;
						game.solveLines(true, true, true, true, true);
						game.finished = false;
						changed = false;
					}
					else {
						changed = game.updateCellFlags(true, true);
						if (game.gameState2.colored)
							changed |= game.clearMarks(true);
					}
				} else {
					changed = game.updateCellFlags(true, true);
				}

				if (changed) 
					game.boardView.refreshHandles();

				// Every path that gets this far clears the request; only the early break above
				// keeps it.
				game.checkRequest = 0;
				break;
			}
			case 1: { 
				// Only while a cell selection is pending does the continue button get its shimmer.
				if ((game.boardView != null) && game.cellSelectPending) {
					ShimmerButton button = (ShimmerButton) game.findViewById(R.id.btnContinue);
					button.setShimmer(new ShimmerColors());	
				}

				break;
			}
			case 2: // level completed
			{
				if (game.boardView == null) {
					break;
				}
				BaseGame gameState = game.gameState;

				// Marks the stored puzzle as finished (type bits 2, flag bit set, bit 0x20
				// cleared) before saving, so the saved copy carries that state.
				gameState.setTypeBits(2);
				gameState.setFlagBit(true);
				gameState.flags &= ~0x20;
				

				game.saveProgress(false, false, false);

				game.gameState.deleteSaves();
				// filledCount takes the current history index at the moment of completion.
				game.filledCount = game.historyIndex;
				game.allowFinish = game.isHintMode();

				// These bits go into flagBits, which are later passed with a guild score. Sound
				// off adds 0x40010, drag-and-drop adds 0x200010, and more than 100 ticks adds
				// 0x400000.
				if (!game.soundEnabled) {
					game.flagBits |= 0x40010;
				}
				if (HintFinder.dragNDrop) {
					game.flagBits |= 0x200010; 
				}
				if (game.tickCount > 100) {
					game.flagBits |= 0x400000; 
				}

				Game2 game2 = Game2.instance;
				// Snapshot taken before scoring; it is later handed to cloud sync and to the
				// dialog's dismiss listener.
				GameImprint saveState = game2.saveState();
				int type;

				PuzzleScore item;
				Dialog2 hq;

				// Scoring runs only when hints are allowed and the recency bucket is non-zero;
				// bucket 2 halves the result. Otherwise item and hq stay null, which also skips
				// the guild submission below.
				if (game.isHintAllowed() && (type = UApp.instance.puzzleStore.recencyBucket(game.gameState)) != 0) {
					boolean monochrome = !game.gameState2.colored;
					game2.tickDailyReward();

					Grid grid = game.gameState2;
					BaseGame puzzle = game.gameState;
					// the counters the save keeps (serializeState): cursorY the mistakes, changeCount the cells the
					// tools menu's fill trivial gave (GA.fillAutoMarks)
					int mistakes = game.cursorY;
					int hintsUsed = game.changeCount;
					boolean halved = type == 2;

					item = new PuzzleScore();
					item.multiplier = 1.0;
					item.gameType = game.gameType;
					item.hintMode = game.hintMode;
					item.monochrome = monochrome;
					item.compactLayout = game.verticalLayout;
					item.width = puzzle.width;
					item.height = puzzle.height;
					item.colored = puzzle.isPremultiplied();
					item.kind = puzzle.getBaseType();
					// the primary and secondary theme codes (LibraryPuzzle.getHint; theme 33 scores less below)
					item.horizontalMode = puzzle.getHint(0);
					item.verticalMode = puzzle.getHint(1);
					item.multiplier = 1.0;
					item.hintPenalty = 0;
					item.mistakePenalty = 0;
					item.hintRatio = 0.0;
					item.mistakeRatio = 0.0;

					int points;
					// Read-only games and user puzzles score 0. On boards at least 16 by 16,
					// mistakes are ignored.
					if (!game.isReadOnly && !(puzzle instanceof UserResourceEntry)) {
						if (grid.width >= 16 && grid.height >= 16) {
							mistakes = 0;
						}
						double rowWeight = 0.0;
						double columnWeight = 0.0;
						double rowSymmetry = 0.0;
						double columnSymmetry = 0.0;
						int clueTotal = 0;
						int trivialRows = 0;
						int trivialColumns = 0;
						// Two passes over the clue sets. Only pass 0 adds to clueTotal, the
						// divisor of both penalty ratios.
						for (int pass = 0; pass < 2; pass++) {
							boolean rowPass = pass == 0;
							ClueSet clueSet = grid.clueSets[pass];
							// pass 0 holds the column lines (Grid.clueSets[0]), each as long as the board is high
							int lineLength = rowPass ? grid.height : grid.width;
							int pairs = 0;
							int matches = 0;
							for (int n = 0; n < clueSet.lines.length; n++) {
								ClueLine line = clueSet.lines[n];
								// a line that is empty or completely filled needs no work
								boolean trivial = line.sum == 0 || line.sum == lineLength;
								// A non-trivial line weighs its clue count, plus clue length / 20
								// (integer) for each clue of 20 or more. Clues 3, 25, 1 weigh 3 +
								// 1 = 4; a clue of 45 alone weighs 1 + 2 = 3.
								double weight = !trivial ? line.clues.length + 0.0 : 0.0;
								for (int k = 0; k < line.clues.length; k++) {
									Clue clue = line.clues[k];
									if (!trivial && clue.length >= 20) {
										weight += (double) (clue.length / 20);
									}
									if (rowPass) {
										clueTotal += clue.length;
									}
								}
								// Lines with five or more clues compare each clue with its mirror;
								// the middle clue of an odd count is not compared. For 1 2 3 2 1,
								// half is 2, giving 2 pairs and 2 matches.
								if (line.clues.length >= 5) {
									int half = line.clues.length / 2;
									for (int k = 0; k < half; k++) {
										pairs++;
										Clue[] clues = line.clues;
										if (clues[k].length == clues[clues.length - 1 - k].length) {
											matches++;
										}
									}
								}
								if (!trivial) {
									int sum = line.sum;
									// Lines filled over 60% are scaled by (length - sum) / (0.4 ×
									// length). With length 20 and sum 16, 1600 > 1200 and the
									// factor is 400 / 800 = 0.5. At exactly 60% the factor would
									// be 1, so the scaling is continuous.
									if (sum * 100 > lineLength * 60) {
										weight = (lineLength - sum) * 100.0 / (lineLength * 40) * weight;
									}
								}
								if (rowPass) {
									rowWeight += weight;
									if (trivial) trivialRows++;
								} else {
									columnWeight += weight;
									if (trivial) trivialColumns++;
								}
							}
							// A pass with no line of five or more clues gets symmetry 0, so it
							// never triggers the reduction below.
							double symmetry = pairs > 0 ? (double) matches / pairs : 0.0;
							if (rowPass) {
								rowSymmetry = symmetry;
							} else {
								columnSymmetry = symmetry;
							}
						}
						// Without any clues in pass 0 the score is 0, which also keeps clueTotal
						// from being a divisor of zero.
						if (clueTotal != 0) {
							// The base grows slightly slower than the filled-cell count: 100
							// filled cells give about 79.4 × 0.12 ≈ 9.5.
							double base = Math.pow(grid.countFilled(), 0.95) * 0.12;
							// With more than five trivial lines in either pass, the base drops by
							// 0.6 × the larger trivial share. Ten trivial rows against width 20
							// give 0.5, so the base is multiplied by 0.7.
							double sizeScore = trivialRows > 5 || trivialColumns > 5
									? (1.0 - Math.max((double) trivialRows / grid.width, (double) trivialColumns / grid.height) * 0.6) * base : base;
							double factor = grid.colored ? 2.25 : 2.5;
							double minPart = Math.min(rowWeight, columnWeight) * 0.75;
							// The harder direction counts a quarter and the easier three quarters.
							// Row weight 40 and column weight 30 give (10 + 22.5) × 2.5 = 81.25
							// for a monochrome grid, so the total is about 81.25 + 25 + 9.5 ≈
							// 115.8.
							double total = sizeScore + 25.0 + (Math.max(rowWeight, columnWeight) * 0.25 + minPart) * factor;
							int columns = grid.width;
							// large symmetric pictures are easier
							if (columns >= 50 && grid.height >= 50 && rowSymmetry > 0.8700000047683716 && columnSymmetry > 0.8700000047683716) {
								total *= grid.colored ? 0.66 : 0.6;
							}
							boolean large = columns >= 50 && grid.height >= 50;
							int kind = puzzle.getBaseType();
							// bonus is a percent change to the total by base type. Type 7 on a
							// small board gives +30, so the total is multiplied by 1.3.
							int multiplierBonus = -10;
							int bonus;
							if (kind == 3 || kind == 11) {
								bonus = -20;
							} else if (kind == 10) {
								bonus = -10;
							} else if (kind == 9 || item.horizontalMode == 33 || item.verticalMode == 33) {
								bonus = -20;
							} else if (kind == 12) {
								bonus = 0;
							} else if (kind == 8) {
								bonus = 15;
							} else if (kind == 6) {
								bonus = large ? 10 : 20;
							} else if (kind == 7) {
								bonus = large ? 20 : 30;
							} else {
								bonus = 0;
							}
							// A puzzle that is not enabled loses another 20% and its multiplier
							// drops by 20%. A hidden one loses another 10% and keeps the -10%
							// multiplier. Any other puzzle leaves the multiplier unchanged.
							if (!puzzle.isEnabled()) {
								bonus -= 20;
								multiplierBonus = -20;
							} else if (puzzle.isHidden()) {
								bonus -= 10;
							} else {
								multiplierBonus = 0;
							}
							if (bonus != 0) {
								bonus += 100;
								total *= bonus * 0.01;
							}
							if (multiplierBonus != 0) {
								double multiplier = item.multiplier;
								multiplierBonus += 100;
								item.multiplier = multiplierBonus * 0.01 * multiplier;
							}
							if (halved) {
								total *= 0.5;
								item.multiplier *= 0.5;
							}
							// The mistake ratio is mistakes per clue cell, capped at 0.95; the
							// penalty is that share of the total, rounded.
							if (mistakes > 0) {
								double ratio = (double) mistakes / clueTotal;
								if (ratio < 0.0) {
									ratio = 0.0;
								} else if (ratio > 0.95) {
									ratio = 0.95;
								}
								item.mistakeRatio = ratio;
								item.mistakePenalty = (int) (ratio * total + 0.5);
							}
							// The hint share is capped at 0.95 minus the mistake share, so both
							// together never exceed 0.95. Example: total 115.8, mistake ratio 0.5,
							// hint ratio 0.6. The hint share is limited to 0.45, so the penalties
							// are 58 and 52 and the score is 116 - 58 - 52 = 6.
							if (hintsUsed > 0) {
								double ratio = (double) hintsUsed / clueTotal;
								double limit = 0.95 - item.mistakeRatio;
								if (ratio < 0.0) {
									limit = 0.0;
								} else if (!(ratio > limit)) {
									limit = ratio;
								}
								item.hintRatio = limit;
								item.hintPenalty = (int) (limit * total + 0.5);
							}
							points = Math.max((int) (total + 0.5) - item.mistakePenalty - item.hintPenalty, 0);
						} else {
							points = 0;
						}
					} else {
						points = 0;
					}
					// The same score goes to the item, the game and the "total_score2" submission.
					item.score = points;
					game.score = points;
					UApp.instance.submitScore("total_score2", false, game.score);
					game2 = Game2.instance;
					hq = game2.buildDraft(item);

					// remember well rewarded library puzzles
					BaseGame solved = game.gameState;
					int reward = hq.points;
					ArrayList indexList = game2.indexList;
					// A rated puzzle's id is remembered when its reward reaches 2800 (colored) or
					// 2000 (monochrome), or when it is type 8 of at least 60 by 60. Non-positive
					// ids and duplicates are skipped, and the oldest entry is dropped beyond 700.
					if (solved.isRated() && (reward >= (solved.isPremultiplied() ? 2800 : 2000)
							|| solved.width >= 60 && solved.height >= 60 && solved.getBaseType() == 8)) {
						int index = ((LibraryPuzzle) solved).id;
						if (index > 0 && indexList.indexOf(Integer.valueOf(index)) == -1) {
							indexList.add(Integer.valueOf(index));
							if (indexList.size() > 700)
								indexList.remove(0);
						}
					}
					game2.runUpdate();
				} else {
					item = null;
					hq = null;
				}

				MenuBuilder menu = new MenuBuilder(game);
				menu.source = 2;
				Achievements.recalculateAll(menu);

				UApp app = UApp.instance;
				// pendingStats is null for an unscored solve; the pending quest and result are
				// always cleared.
				app.pendingStats = item;
				app.pendingQuest = null; 
				app.pendingResult = null;

				// Cloud sync starts with the pre-scoring snapshot, unless editing, sync is
				// disabled or a sync is already running.
				if (!game.editMode && UApp.isCloudEnabled() && !UApp.instance.cloudSync.running) {
					UApp.instance.cloudSync.startSync(false, saveState);
				}

				if (hq != null) {
					int reward = hq.points;
					if (reward > 0) {
						BaseGame puzzle = game.gameState;
						int elapsed = game.checksum;
						int flags = game.flagBits;
						if (reward > 0) {
							// Outside guild puzzles, the accumulated score is flushed once bonus +
							// ledger + pending exceeds the reported score by more than 400. A
							// guild puzzle submits only when its variant equals the stored
							// tournament map. It sends the reward, the checksum (also shown as
							// elapsed seconds below) and the flag bits.
							if (!Game2.isGuildPuzzle(puzzle, false)) {
								int pending = game2.getPendingScore();
								int sum = game2.ledger.total() + pending;
								if (game2.getBonusScore() + sum - game2.reportedScore > 400) {
									game2.submitGuildScore(0, 0, 0, 0);
								}
							} else {
								int mapId = puzzle.getVariant();
								int startedMap = UApp.instance.getInt(0, "GUILD_TOURN_STARTED_MAP");
								if (startedMap != 0 && mapId == startedMap) {
									game2.submitGuildScore(mapId, reward, elapsed, flags);
								}
							}
						}
					}
				}

				// move the puzzle to the end of the recently completed list and persist it
				PuzzleLibrary store = UApp.instance.puzzleStore;
				String key = game.gameState.getOwnerName();
				// Timestamps are whole seconds. Only newly added names can grow the list, which is
				// capped at 4000 by dropping the oldest.
				int now = (int) (System.currentTimeMillis() / 1000L);
				ArrayList recent = store.recentComplete;
				int count = recent.size();
				RecentComplete found = null;
				for (int n = 0; n < count; n++) {
					RecentComplete entry = (RecentComplete) recent.get(n);
					if (Utils.equal(key, entry.name)) {
						found = entry;
						break;
					}
				}
				if (found != null) {
					recent.remove(found);
					recent.add(new RecentComplete(key, now));
				} else {
					recent.add(new RecentComplete(key, now));
					if (recent.size() > 4000) {
						recent.remove(0);
					}
				}
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
					DataOutputStream data = new DataOutputStream(bytes);
					// Header word: the entry count in its low 24 bits with the top bit set. Then
					// one UTF name and int timestamp per entry, and a closing 0.
					data.writeInt(recent.size() & 0xffffff | 0x80000000);
					int size = recent.size();
					for (int n = 0; n < size; n++) {
						RecentComplete entry = (RecentComplete) recent.get(n);
						data.writeUTF(entry.name);
						data.writeInt(entry.timestamp);
					}
					data.writeInt(0);
					data.flush();
					data.close();
					byte[] content = bytes.toByteArray();
					// Mode 0 replaces the file. Any failure is ignored, and the in-memory list
					// keeps the change.
					OutputStream out = UApp.instance.openFileOutput("reccomplete.dat", 0);
					try {
						out.write(content);
					} finally {
						out.close();
					}
				} catch (Exception e) {}

				if (!game.editMode) {
					game.maybeShowRatingPrompt();
				}

				if (!game.editMode) {
					if (UApp.isAnalyticsReady()) {
						int completed = Achievements.solvedTotal;
						// complete_N is logged for N = 1, even N below 20 and multiples of 10 up
						// to 100, so 3 or 25 are not logged.
						if (completed <= 100 && (completed == 1 || (completed < 20 ? completed % 2 == 0 : completed % 10 == 0))) {
							UApp.instance.logEvent("complete_" + completed);
						}
					}
					String levelName;
					if (game.gameState instanceof MapEntry2) {
						levelName = game.gameState.getOwnerName();
					} else if (game.gameState.isRated()) {
						levelName = "s";
					} else if (game.gameState instanceof UserResourceEntry) {
						levelName = "u";
					} else {
						levelName = "x";
					}
					// Rated puzzles add c or b for colored or not, plus the shorter side rounded
					// down to a multiple of 5. A colored 23 by 30 puzzle gives "sc20".
					if (game.gameState.isRated()) {
						String prefix = TextBuilders.start(levelName).append(game.gameState.isPremultiplied() ? "c" : "b").toString();
						levelName = new StringBuilder(prefix).append(Math.min(game.gameState.width, game.gameState.height) / 5 * 5).toString();
					}
					UApp.instance.logParam("level_end", "level_name", levelName);

					String category = "x";
					if (game.gameState instanceof MapEntry2) {
						CategoryEntry pack = ((MapEntry2) game.gameState).category;
						category = pack == null ? "std" : TextJoin.finish(new StringBuilder(), pack.key, "_");
					} else if (game.gameState.isRated()) {
						category = "s";
					} else if (game.gameState instanceof UserResourceEntry) {
						category = "u";
					}
					// Unlike level_end, every kind gets the c or b mark and the size, so a
					// monochrome user puzzle of 15 by 15 gives "ub15".
					String prefix = category.concat(game.gameState.isPremultiplied() ? "c" : "b");
					String levelName2 = new StringBuilder(prefix).append(Math.min(game.gameState.width, game.gameState.height) / 5 * 5).toString();
					UApp.instance.logParam("level_end2", "level_name", levelName2);
				}

				new BackupManager(game).dataChanged();
				// the library keeps the puzzle just solved in its list while finished ones are hidden
				MA.currentPuzzle = game.gameState;
				// With both keys removed, the solved puzzle is no longer stored as started or to
				// be continued.
				UApp.instance.removeKey("started_puzzle");
				UApp.instance.removeKey("CONTINUE_PUZZLE");
				game.completed = true;

				CharSequence title = GA.buildGameOverText(game, true, game.gameState, true, false, false);
				String scoreText = game.getString(R.string.score) + ": " + game.score;
				// The checksum is shown as h:mm:ss; 3725 becomes 1:02:05.
				int elapsed = game.checksum;
				int seconds = elapsed % 60;
				int minutes = elapsed / 60 % 60;
				int hours = elapsed / 3600;
				String timeText = game.getString(R.string.time) + ": "
						+ String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

				View view = game.createPreviewView(true, true, title, null);
				boolean rated = game.gameState.isRated();
				boolean unverified = rated && !game.gameState.isEnabled();
				// Shared by bindRating and the OK listener, so both see whether a rating was sent.
				// bindRating is wired only for rated puzzles that are not enabled.
				AtomicBoolean ratingSent = new AtomicBoolean(false);
				ResultDialog dialog = new ResultDialog(0, game, rated);
				ResultLayoutListener layoutListener;
				if (rated) {
					View ratingHolder = view.findViewById(R.id.ratingHolder);
					ratingHolder.setVisibility(View.VISIBLE);
					if (game.singleRating) {
						view.findViewById(R.id.rating2Holder).setVisibility(View.GONE);
					}
					if (unverified) {
						GA.bindRating(view, ratingSent);
					}
					view.findViewById(R.id.btnOk).setOnClickListener(new RatingDialogClickListener(this, rated, view, unverified, ratingSent, dialog));
					// The layout listener exists only for rated puzzles and is passed to the
					// dismiss listener, which receives null otherwise.
					layoutListener = new ResultLayoutListener(this, view, ratingHolder, title);
					view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				} else {
					layoutListener = null;
				}
				if (game.gameState.isRated()) {
					view.findViewById(R.id.btnComments).setOnClickListener(new ActionClickListener(this, 7, dialog));
				}
				CustomDialog.setupDialog(dialog, true, true);
				// With animations on, the preview's bitmaps are taken away before showing.
				// ResultRevealTask gets the image and both texts 400 ms later; without animations,
				// the texts are set at once.
				if (CardState.animationsEnabled) {
					dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_DlgGameOver;
				}
				dialog.setContentView(view);
				dialog.setOnDismissListener(new DialogDismissListener(this, layoutListener, view, hq, saveState, menu));
				dialog.show();

				AutoTitleText scoreView = (AutoTitleText) view.findViewById(R.id.textScore);
				AutoTitleText timeView = (AutoTitleText) view.findViewById(R.id.textTime);
				scoreView.setVisibility(View.VISIBLE);
				timeView.setVisibility(View.VISIBLE);
				if (CardState.animationsEnabled) {
					PixelImageView preview = (PixelImageView) view.findViewById(R.id.imgPreview);
					Bitmap scaled = preview.pixelatedBitmap;
					if (scaled != null) {
						scaled.recycle();
						preview.pixelatedBitmap = null;
					}
					Bitmap image = preview.bitmap;
					if (image != null) {
						preview.bitmap = null;
						preview.invalidate();
					}
					game.getHandler().postDelayed(new ResultRevealTask(this, dialog, preview, image, scoreView, timeView, scoreText, timeText), 400L);
				} else {
					scoreView.setText(scoreText);
					timeView.setText(timeText);
				}

				if (!game.soundEnabled) {
					return;
				}
				// Any earlier win player is released before a new one is made. create may return
				// null, and any error is ignored so the dialog still stands.
				MediaPlayer oldPlayer = game.winPlayer;
				if (oldPlayer != null) {
					oldPlayer.release();
					game.winPlayer = null;
				}
				try {
					MediaPlayer player = MediaPlayer.create(game, R.raw.gong_win);
					game.winPlayer = player;
					if (player != null) {
						player.start();
					}
				} catch (Throwable e) {
				}
				return;
			}
			case 3:
			{
				if (game.boardView != null) {
					// Both reward times are stored before the answer is shown, and the pending
					// flag is then cleared.
					UApp.instance.putLong("REWARDED_ANSWER_TIME", System.currentTimeMillis());
					UApp.instance.putLong("ANY_REWARD_TIME", System.currentTimeMillis());
					game.showAnswer(false);
					game.answerPending = false;
				}
			} break;
			case 4:
			{
				BoardAnimator boardView = game.boardView;
				if (boardView != null) {
					// When resumed, action 3 runs 200 ms later. Otherwise answerPending is set,
					// and the event is logged in either case.
					if (game.resumed) {
						if (boardView != null) {
							game.getHandler().postDelayed(new ActionTask(game, 3), 200L);
						}
					} else {
						game.answerPending = true;
					}
					UApp.instance.logEvent("reward_answer_answer");
				}
			} break;
			case 5:
				// The start of a game (posted one second in): the lockbar hints show once.
				if (game.boardView != null && game.lockbarEnabled && !UApp.instance.getBoolean("lockbar_hints_shown", false)) {
					game.showLockbarHints(false);
				}
				break;
			case 6:
			{
				Context context = game;
				// Shows the amount 30 formatted with the hints string.
				UApp.showMessage(context, UApp.formatAmount(context, 30, true, false, context.getString(R.string.NN_hints)), false);
			} break;
			case 7:
			{
				if (game.boardView != null) {
					game.clearSelection(false);
					game.updateToolbar();
					game.refreshLayout();
				}
			} break;
			case 8:
			{
				// A tutorial step's hint timed out: its blinking stops.
				if (game.boardView != null) {
					game.boardView.isPulsing = false;
					game.boardView.refreshHud();
				}
			} break;
			case 9:
			{
				if (game.boardView == null) break;
				game.centerOnSelection();
				game.boardView.refreshHandles();
			} break;
			case 10:
			{
				if (game.boardView == null) break;
				game.boardView.refreshBoard();
				game.boardView.refreshHandles();
			} break;
			case 11:
				// The tutorial's next step (GA.postTutorialAdvance), after the current touch has returned.
				if (game.boardView != null) game.nextTutorialStep(false);
				break;
			case 12: // automatic solving, one cell per step
			{
				// The task posted for each next step is game.demoTimeout, not necessarily this
				// instance.
				ActionTask task = game.demoTimeout;
				Grid grid = game.gameState2;
				if (game.demoRunning && game.boardView != null) {
					if (game.resumed) {
						// The start time is set on the first resumed step. The lerp fraction is 0
						// until 100 ms have passed and 1 from 2100 ms on.
						if (game.demoStartTime == 0L) {
							game.demoStartTime = System.currentTimeMillis();
						}
						long elapsed = System.currentTimeMillis() - game.demoStartTime;
						// steps speed up from 50 ms to 10 ms during the first two seconds
						int delay = (int) Utils.lerp(50.0F, 10.0F, Utils.clamp((elapsed - 100L) / 2000.0F, 0.0F, 1.0F));
						HintResult result = game.demoResult;
						// When no result is held or its steps are used up, a new HintFinder search
						// fills a fresh result and flagBits gains 0x80010. If the search fails,
						// the demo stops.
						if (result == null || result.remaining == 0) {
							game.flagBits |= 0x80010;
							HintFinder solver = new HintFinder();
							HintResult fresh = game.demoResult = new HintResult();
							if (!solver.find(true, false, false, false, false, 0, game.gameState2, fresh)) {
								game.stopDemo();
								return;
							}
							// When not animating, one pseudo-random cell of the target is
							// overwritten. The index comes from 69069 × seed, and the value from
							// the seed modulo the color count, or 2 for monochrome.
							if (!game.animating) {
								byte[] cells = game.demoResult.cells;
								long seed = game.demoStartTime + elapsed;
								cells[((int) (69069L * seed) & 0x7fffffff) % cells.length] = (byte) ((0x7fffffff & (int) seed)
										% (grid.colored ? grid.colors.length : 2));
							}
						}
						// Cells are scanned row by row. The first cell differing from a target
						// other than -1, and not in a loop, is set. Its step is counted, the task
						// is posted with doubled delay on the last step, and the run ends, so each
						// run sets one cell.
						int index = 0;
						for (int row = 0; row < grid.height; row++) {
							for (int column = 0; column < grid.width; column++) {
								CardState cell = grid.cells[index];
								byte target = game.demoResult.cells[index];
								byte value = cell.currentState;
								if (value != target && target != -1 && !cell.isInLoop) {
									cell.setState(target, false, true);
																		game.boardView.refreshHud();
									int wait = --game.demoResult.remaining <= 0 ? delay * 2 : delay;
									game.getHandler().postDelayed(task, wait);
									return;
								}
								index++;
							}
						}
						// When no cell differs, nothing is posted, so the demo steps stop here.
						return;
					}
					// While paused, the step is parked in pendingAction instead of running.
					game.pendingAction = task;
				}
			} break;
			case 13:
			{
				// The background-picture bar slid out (GA.updatePanelLayout): it hides unless shown again meanwhile.
				if (game.boardView != null && !(game.backBtnMode == 2 || game.backBtnMode == 1 && game.eraserHidden)) {
					// clearAnimation comes first, so a running animation does not override the
					// INVISIBLE state.
					game.overlay.clearAnimation();
					game.overlay.setVisibility(View.INVISIBLE);
				}
			} break;
			case 14:
				// Unlike most actions, this runs even when the board view is gone.
				game.updateToolbar();
				break;
			case 15:
			{
				Dialog dialog = game.dialog;
				if (dialog != null && dialog.isShowing()) {
					// The dialog's message becomes the two strings joined by a newline. Its cancel
					// button is shown and dismisses with code 17.
					String text = TextConcat.join(game.getString(R.string.seems_too_difficult), "\n");
					String message = new StringBuilder(text).append(game.getString(R.string.simplify_hint)).toString();
					((android.widget.TextView) dialog.findViewById(R.id.textMessage)).setText(message);
					Dialog current = game.dialog;
					if (current != null && current.isShowing()) {
						View cancel = current.findViewById(R.id.btnCancel);
						if (cancel != null) {
							cancel.setVisibility(View.VISIBLE);
							cancel.setOnClickListener(new DismissListener2(current, 17));
						}
					}
				}
			} break;
			case 16:
			{
				// The top bar hides by itself a while after it was shown (GA.setTopBarShown).
				if (game.boardView != null) {
					game.setTopBarShown(false, false);
				}
			} break;
			case 17:
			{
				// After the flip: the top panel hides unless it was shown again (GA.setTopBarShown).
				if (game.boardView != null && !game.eraserHidden) {
					game.bottomToolbar3.clearAnimation();
					game.bottomToolbar3.setVisibility(View.INVISIBLE);
				}
			} break;
			case 18:
			{
				// After the flip: the block toolbar hides (GA.setToolbarVisible).
				if (game.boardView != null && !game.blockToolbarExpanded) {
					game.bottomToolbar.clearAnimation();
					game.bottomToolbar.setVisibility(View.INVISIBLE);
				}
			} break;
			case 19:
			{
				// After the flip: the left toolbars hide (GA.setToolbarsVisible).
				if (game.boardView != null && !game.busy) {
					game.leftToolbar.clearAnimation();
					game.leftToolbar.setVisibility(View.INVISIBLE);
					game.leftToolbar2.clearAnimation();
					game.leftToolbar2.setVisibility(View.INVISIBLE);
				}
			} break;
			case 20:
			{
				// After the flip: the draw toolbars hide (GA.setSecondaryToolbarVisible).
				if (game.boardView != null && !game.drawToolbarExpanded) {
					game.bottomToolbar2.clearAnimation();
					game.bottomToolbar2.setVisibility(View.INVISIBLE);
					game.bottomRightToolbar.clearAnimation();
					game.bottomRightToolbar.setVisibility(View.INVISIBLE);
				}
			} break;
			case 21:
			{
				// After the flip: the quick bar hides (GA.setToolbarVisible).
				if (game.boardView != null && !game.isDrawingGrid) {
					game.customToolbar.clearAnimation();
					game.customToolbar.setVisibility(View.INVISIBLE);
				}
			} break;
			case 22:
			{
				// After the flip: the items panel hides (GA.setPanelVisible).
				if (game.boardView != null && !game.panelVisible) {
					game.bottomToolbar4.clearAnimation();
					game.bottomToolbar4.setVisibility(View.INVISIBLE);
				}
			} break;
			case 23:
			{
				// After the flip: the second items bar hides (GA.setBottomBarShown).
				if (game.boardView != null && !game.bottomBarShown) {
					game.bottomToolbar5.clearAnimation();
					game.bottomToolbar5.setVisibility(View.INVISIBLE);
				}
			} break;
			case 24:
				// The score bar's reset animation ended (GA.updateHintBar with reset).
				if (game.boardView != null) game.updateHintBar(true, true, false, false);
				break;
			case 25:
				// The rating prompt (GA.maybeShowRatingPrompt), three seconds after the puzzle was solved.
				if (game.boardView != null) game.showRatePrompt();
				break;
			case 26:
				revealNextView();
				break;
			default:
				// Any unknown code only refreshes the HUD.
				if (game.boardView != null) game.boardView.refreshHud();
				break;
		}
	}

}
