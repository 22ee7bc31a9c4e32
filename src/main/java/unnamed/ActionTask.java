package unnamed;

import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;

import com.mimeno.jcross.GameActivity;
import com.mimeno.jcross.MapsActivity;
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
	public final GameActivity game;
	public final int action;

	public ActionTask(GameActivity game, int action)
	{
		this.action = action;
		this.game = game;
	}

	/**
	 * Hides the swipe layout and shows the right-hand one in its place.
	 */
	private void revealNextView()
	{
		GameActivity activity = game;
		// Does nothing when boardView is null.
		if (activity.boardView == null) return;

		activity.swipeLayout.clearAnimation();
		activity.footerLayout.setVisibility(View.INVISIBLE);

		GameActivity.alignToSide(activity.rightSwipeLayout, activity.layoutSide);

		activity.rightSwipeLayout.setVisibility(View.VISIBLE);
		activity.refreshLayout();
	}

	@Override
	public void run()
	{
		final GameActivity game = this.game;
		// Any code not listed falls to default, which turns the highlight off.
		switch (action) {
			case 0:
			{
				if (game.boardView == null)
					break;
				if (game.animating) {
					// While animating, the counter resets and no work is done.
					game.frameCounter = 0;
					break;
				}
				boolean changed;
				// Odd counts take the auto-fill path, while even counts only update flags.
				if ((game.frameCounter & 1) != 0) {
					// When a cell is auto-filled, frameCounter is left as it is, so the next run
					// still takes this odd branch.
					if (game.autoFillNextCell(true))
						break;

					if (game.solveHintsOn || game.solveAssistOn) {
						// finished is true only for the duration of this solveLines call.
						game.finished = true;
						game.solveLines(true, true, true, true, true);
						game.finished = false;
						changed = false;
					}
					else {
						changed = game.updateCellFlags(true, true);
						if (game.colorMode)
							changed |= game.clearMarks(true);
					}
				} else {
					changed = game.updateCellFlags(true, true);
				}

				if (changed) 
					game.boardView.refreshHandles();

				game.frameCounter = 0;
				break;
			}
			case 1: { 
				if ((game.boardView != null) && game.cellSelectPending) {
					ShimmerButton button = (ShimmerButton) game.findViewById(R.id.btnContinue);
					button.setShimmer(ShimmerColors.getColor());	
				}

				break;
			}
			case 2: // level completed
			{
				if (game.boardView == null) {
					break;
				}
				UApp.instance.submitScore("total_score2", false, game.score);
				PuzzleGame gameState = game.gameState;

				gameState.setTypeBits(2);
				gameState.setComplete(true);
				gameState.flags &= ~0x20;
				UApp.instance.puzzleStore.history.record(game.gameState, false, true);

				game.saveProgress(false, false, false);

				game.gameState.deleteSaves();
				game.filledCount = game.historyIndex;
				game.allowFinish = game.isHintMode();

				if (!game.isSoundInitialized) {
					game.flagBits |= 0x40010;
				}
				if (LineSolver.dragNDrop) {
					game.flagBits |= 0x200010; 
				}
				if (game.tickCount > 100) {
					game.flagBits |= 0x400000; 
				}

				Game2 game2 = Game2.instance;
				// The snapshot is taken before tickDailyReward and runUpdate. Both the cloud
				// upload and the dismiss listener receive this earlier state.
				GameSnapshot saveState = game2.saveState();
				int type;

				HeroStats item;
				HeroQuest hq;

				// Rewards are built only when hints are allowed and recencyBucket is non-zero.
				// Otherwise item and hq stay null, pendingStats becomes null and no guild score is
				// sent.
				if (game.isHintAllowed() && (type = UApp.instance.puzzleStore.recencyBucket(game.gameState)) != 0) {
					boolean monochrome = game.colorBlindMode && UApp.instance.monochrome;
					game2.tickDailyReward();

					PuzzleGrid grid = game.gameState2;
					PuzzleGame puzzle = game.gameState;
					int mistakes = game.cursorY;
					int hintsUsed = game.changeCount;
					boolean halved = type == 2;

					item = new HeroStats();
					item.multiplier = 1.0;
					item.gameType = game.gameType;
					item.hintMode = game.hintMode;
					item.monochrome = monochrome;
					item.compactLayout = game.compactLayout;
					item.width = puzzle.width;
					item.height = puzzle.height;
					item.colored = puzzle.isPremultiplied();
					item.kind = puzzle.getKind();
					item.horizontalMode = puzzle.getHorizontalMode();
					item.verticalMode = puzzle.getVerticalMode();
					item.multiplier = 1.0;
					item.hintPenalty = 0;
					item.mistakePenalty = 0;
					item.hintRatio = 0.0;
					item.mistakeRatio = 0.0;

					int points;
					// Tutorials and UserPuzzle instances score 0, but they still build a draft.
					if (!puzzle.isTutorial() && !(puzzle instanceof UserPuzzle)) {
						// Mistakes are not penalised on grids of 16 by 16 or larger.
						if (grid.columns >= 16 && grid.rows >= 16) {
							mistakes = 0;
						}
						double rowWeight = 0.0;
						double columnWeight = 0.0;
						double rowSymmetry = 0.0;
						double columnSymmetry = 0.0;
						int clueTotal = 0;
						int trivialRows = 0;
						int trivialColumns = 0;
						for (int pass = 0; pass < 2; pass++) {
							boolean rowPass = pass == 0;
							ClueSet clueSet = grid.clueSets[pass];
							int lineLength = rowPass ? grid.rows : grid.columns;
							int pairs = 0;
							int matches = 0;
							for (int n = 0; n < clueSet.lines.length; n++) {
								ClueLine line = clueSet.lines[n];
								// a line that is empty or completely filled needs no work
								boolean trivial = line.sum == 0 || line.sum == lineLength;
								// A non-trivial line weighs one per clue. Each clue of length 20
								// or more adds length / 20 in integer steps, so a clue of 45 adds
								// 2.
								double weight = !trivial ? line.clues.length + 0.0 : 0.0;
								for (int k = 0; k < line.clues.length; k++) {
									Clue clue = line.clues[k];
									if (!trivial && clue.length >= 20) {
										weight += (double) (clue.length / 20);
									}
									if (rowPass) {
										// Only row clues count toward clueTotal, including those
										// of trivial rows. clueTotal is the denominator of both
										// penalty ratios.
										clueTotal += clue.length;
									}
								}
								// Symmetry is measured only on lines with at least 5 clues. Clue k
								// is compared with its mirror, and an odd middle clue is never
								// compared.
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
									// Lines more than 60% filled are scaled by (lineLength - sum)
									// / (0.4 * lineLength). This factor is 1.0 at exactly 60%, so
									// there is no jump. For example, sum 15 of 20 gives 5 / 8,
									// which is a factor of 0.625.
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
							// With no qualifying line, symmetry is 0, so the large-picture
							// reduction cannot apply.
							double symmetry = pairs > 0 ? (double) matches / pairs : 0.0;
							if (rowPass) {
								rowSymmetry = symmetry;
							} else {
								columnSymmetry = symmetry;
							}
						}
						// With no row clues, the score is 0, and the penalty ratios are never
						// divided by zero.
						if (clueTotal != 0) {
							// For example, 1000 filled cells gives 1000^0.95 * 0.12, which is
							// about 85.
							double base = Math.pow(grid.filledCells, 0.95) * 0.12;
							// More than 5 trivial rows or columns reduce the size score by 0.6
							// times the larger trivial fraction. For example, 10 over 50 gives
							// base * 0.88.
							double sizeScore = trivialRows > 5 || trivialColumns > 5
									? (1.0 - Math.max((double) trivialRows / grid.columns, (double) trivialColumns / grid.rows) * 0.6) * base : base;
							double factor = grid.colored ? 2.25 : 2.5;
							double minPart = Math.min(rowWeight, columnWeight) * 0.75;
							// The weaker direction weighs three times the stronger one. For
							// example, row 100 and column 80 give 25 + 60 = 85, multiplied by 2.5,
							// which is 212.5, plus 25 and the size score.
							double total = sizeScore + 25.0 + (Math.max(rowWeight, columnWeight) * 0.25 + minPart) * factor;
							int columns = grid.columns;
							// large symmetric pictures are easier
							if (columns >= 50 && grid.rows >= 50 && rowSymmetry > 0.8700000047683716 && columnSymmetry > 0.8700000047683716) {
								total *= grid.colored ? 0.66 : 0.6;
							}
							boolean large = columns >= 50 && grid.rows >= 50;
							int kind = puzzle.getKind();
							// multiplierBonus stays at -10 only for approximate puzzles. It is -20
							// when unverified and 0 when verified and exact.
							int multiplierBonus = -10;
							int bonus;
							if (kind == 3 || kind == 11) {
								bonus = -20;
							} else if (kind == 10) {
								bonus = -10;
							} else if (kind == 9 || puzzle.getHorizontalMode() == 33 || puzzle.getVerticalMode() == 33) {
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
							if (!puzzle.isVerified()) {
								bonus -= 20;
								multiplierBonus = -20;
							} else if (puzzle.isApproximate()) {
								bonus -= 10;
							} else {
								multiplierBonus = 0;
							}
							// bonus is a percentage offset. For example, -20 scales total by 0.8,
							// and kind 6 small and approximate gives 20 - 10, which scales by 1.1.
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
							// The mistake ratio is clamped to the range 0 to 0.95, and the penalty
							// is rounded to the nearest integer.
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
							// The hint ratio is capped at 0.95 minus the mistake ratio, so both
							// penalties together take at most about 95% of total. For example, a
							// mistake ratio of 0.5 and a hint ratio of 0.6 give a hint ratio of
							// 0.45.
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
							// Points never go below zero.
							points = Math.max((int) (total + 0.5) - item.mistakePenalty - item.hintPenalty, 0);
						} else {
							points = 0;
						}
					} else {
						points = 0;
					}
					item.score = points;
					game2 = Game2.instance;
					hq = game2.buildDraft(item);

					// remember well rewarded library puzzles
					PuzzleGame solved = game.gameState;
					int reward = hq.points;
					ArrayList indexList = game2.indexList;
					// Rated puzzles are cast to LibraryPuzzle here, so the cast throws for any
					// other rated type. The threshold is 2800 for colored puzzles and 2000
					// otherwise, or a kind 8 puzzle of at least 60 by 60.
					if (solved.isRated() && (reward >= (solved.isPremultiplied() ? 2800 : 2000)
							|| solved.width >= 60 && solved.height >= 60 && solved.getKind() == 8)) {
						int index = ((LibraryPuzzle) solved).id;
						// Ids of 0 or less and duplicates are skipped. The list keeps at most 700
						// entries, and the oldest is dropped from the front.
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
				app.pendingStats = item;
				app.pendingQuest = null; 
				app.pendingResult = null;

				// The cloud upload is skipped in edit mode and while a sync is busy.
				if (!game.editMode && UApp.isCloudEnabled() && !UApp.instance.cloudSync.busy) {
					UApp.instance.cloudSync.upload(false, saveState);
				}

				if (hq != null) {
					int reward = hq.points;
					if (reward > 0) {
						PuzzleGame puzzle = game.gameState;
						int elapsed = game.elapsedSeconds;
						int flags = game.flagBits;
						if (reward > 0) {
							if (!Game2.isGuildPuzzle(puzzle, false)) {
								int pending = game2.getPendingScore();
								int sum = game2.ledger.total() + pending;
								// Outside guild puzzles, a submit happens once the unreported
								// total exceeds 400.
								if (game2.getBonusScore() + sum - game2.reportedScore > 400) {
									game2.submitGuildScore(0, 0, 0, 0);
								}
							} else {
								int mapId = puzzle.getMapId();
								int startedMap = UApp.instance.getInt(0, "GUILD_TOURN_STARTED_MAP");
								// A startedMap of 0 means no tournament, so nothing is submitted.
								if (startedMap != 0 && mapId == startedMap) {
									game2.submitGuildScore(mapId, reward, elapsed, flags);
								}
							}
						}
					}
				}

				// move the puzzle to the end of the recently completed list and persist it
				PuzzleStore store = UApp.instance.puzzleStore;
				String key = game.gameState.getKey();
				// The time is stored as seconds since the epoch in an int.
				int now = (int) (System.currentTimeMillis() / 1000L);
				ArrayList recent = store.recentCompleted;
				int count = recent.size();
				RecentEntry found = null;
				for (int n = 0; n < count; n++) {
					RecentEntry entry = (RecentEntry) recent.get(n);
					if (Utils.equal(key, entry.key)) {
						found = entry;
						break;
					}
				}
				// A repeat completion moves the entry to the end with a fresh time. The front is
				// therefore always the oldest entry, which is what the 4000 cap removes.
				if (found != null) {
					recent.remove(found);
					recent.add(found);
					found.time = now;
				} else {
					recent.add(new RecentEntry(key, now));
					if (recent.size() > 4000) {
						recent.remove(0);
					}
				}
				// Write failures are ignored. The in-memory list stays updated even when the file
				// is not.
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
					DataOutputStream data = new DataOutputStream(bytes);
					// The header keeps the entry count in the low 24 bits with the top bit set,
					// then each key and time follow in list order, and a zero int closes the
					// stream. Any reader of this file must expect this exact layout.
					data.writeInt(recent.size() & 0xffffff | 0x80000000);
					int size = recent.size();
					for (int n = 0; n < size; n++) {
						RecentEntry entry = (RecentEntry) recent.get(n);
						data.writeUTF(entry.key);
						data.writeInt(entry.time);
					}
					data.writeInt(0);
					data.flush();
					data.close();
					byte[] content = bytes.toByteArray();
					// Mode 0 replaces the whole file on every write.
					OutputStream out = UApp.instance.openFileOutput("reccomplete.dat", 0);
					try {
						out.write(content);
					} finally {
						out.close();
					}
				} catch (Exception e) {}

				if (!game.editMode) {
					ReviewPrompt prompt = new ReviewPrompt(false);
					ReviewPrompt.show(game, new ReviewCallback(game, prompt));
				}

				if (!game.skipAnalytics) {
					if (UApp.isAnalyticsReady()) {
						int completed = Achievements.completedCount;
						// This logs completion 1, even counts below 20, and multiples of 10 from
						// 20 to 100.
						if (completed <= 100 && (completed == 1 || (completed < 20 ? completed % 2 == 0 : completed % 10 == 0))) {
							UApp.instance.logEvent("complete_" + Achievements.completedCount, null, null, true, false);
						}
					}
					String levelName;
					if (game.gameState instanceof PackPuzzle) {
						levelName = game.gameState.getKey();
					} else if (game.gameState.isRated()) {
						levelName = "s";
					} else if (game.gameState instanceof UserPuzzle) {
						levelName = "u";
					} else {
						levelName = "x";
					}
					if (game.gameState.isRated()) {
						String prefix = TextBuilders.start(levelName).append(game.gameState.isPremultiplied() ? "c" : "b").toString();
						// The smaller side is rounded down to a multiple of 5. For example, a 23
						// by 30 colored rated puzzle gives "sc20".
						levelName = new StringBuilder(prefix).append(Math.min(game.gameState.width, game.gameState.height) / 5 * 5).toString();
					}
					UApp.instance.logParam("level_end", "level_name", levelName);

					String category = "x";
					if (game.gameState instanceof PackPuzzle) {
						category = game.gameState.getPack() == null ? "std" : TextJoin.finish(new StringBuilder(), game.gameState.getPack().name, "_");
					} else if (game.gameState.isRated()) {
						category = "s";
					} else if (game.gameState instanceof UserPuzzle) {
						category = "u";
					}
					String prefix = category.concat(game.gameState.isPremultiplied() ? "c" : "b");
					String levelName2 = new StringBuilder(prefix).append(Math.min(game.gameState.width, game.gameState.height) / 5 * 5).toString();
					UApp.instance.logParam("level_end2", "level_name", levelName2);
				}

				new BackupManager(game).dataChanged();
				MapsActivity.lastSolved = game.gameState;
				UApp.instance.removeKey("started_puzzle");
				UApp.instance.removeKey("CONTINUE_PUZZLE");
				game.completed = true;

				CharSequence title = GameActivity.buildTitle(game, true, game.gameState, true, false, false);
				String scoreText = game.getString(R.string.score) + ": " + game.score;
				int elapsed = game.elapsedSeconds;
				// For example, 3725 seconds is shown as 1:02:05.
				int seconds = elapsed % 60;
				int minutes = elapsed / 60 % 60;
				int hours = elapsed / 3600;
				String timeText = game.getString(R.string.time) + ": "
						+ String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

				View view = game.inflateResultView(true, true, title, null);
				boolean rated = game.gameState.isRated();
				boolean unverified = rated && !game.gameState.isVerified();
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
						GameActivity.bindRating(view, ratingSent);
					}
					view.findViewById(R.id.btnOk).setOnClickListener(new ResultOkListener(this, rated, view, unverified, ratingSent, dialog));
					layoutListener = new ResultLayoutListener(this, view, ratingHolder, title);
					view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				} else {
					layoutListener = null;
				}
				if (game.gameState.isRated()) {
					view.findViewById(R.id.btnComments).setOnClickListener(new ClickAction(this, 7, dialog));
				}
				DialogUtils.setup(dialog, true, true);
				if (Cell.animationsEnabled) {
					dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_DlgGameOver;
				}
				dialog.setContentView(view);
				dialog.setOnDismissListener(new ResultDismissListener(this, layoutListener, view, hq, saveState, menu));
				dialog.show();

				AutoTitleText scoreView = (AutoTitleText) view.findViewById(R.id.textScore);
				AutoTitleText timeView = (AutoTitleText) view.findViewById(R.id.textTime);
				scoreView.setVisibility(View.VISIBLE);
				timeView.setVisibility(View.VISIBLE);
				if (Cell.animationsEnabled) {
					PixelImageView preview = (PixelImageView) view.findViewById(R.id.imgPreview);
					Bitmap scaled = preview.scaledBitmap;
					if (scaled != null) {
						// The cached scaled bitmap is recycled, and the full image is withheld
						// from the preview. The image is handed to ResultRevealTask, which runs
						// 400 ms later.
						scaled.recycle();
						preview.scaledBitmap = null;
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

				// Everything below only plays the win sound.
				if (!game.soundEnabled) {
					return;
				}
				// Any previous player is released first so only one is held.
				MediaPlayer oldPlayer = game.winPlayer;
				if (oldPlayer != null) {
					oldPlayer.release();
					game.winPlayer = null;
				}
				try {
					// create may return null, and any failure is ignored without sound.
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
					UApp.instance.putLong("REWARDED_ANSWER_TIME", System.currentTimeMillis());
					UApp.instance.putLong("ANY_REWARD_TIME", System.currentTimeMillis());
					game.revealAnswer(false);
					game.answerPending = false;
				}
			} break;
			case 4:
			{
				BoardView boardView = game.boardView;
				if (boardView != null) {
					if (game.resumed) {
						if (boardView != null) {
							// When resumed, the answer is revealed by action 3 after 200 ms.
							// Otherwise answerPending marks it for later.
							game.getHandler().postDelayed(new ActionTask(game, 3), 200L);
						}
					} else {
						game.answerPending = true;
					}
					UApp.instance.trackEvent("reward_answer_answer");
				}
			} break;
			case 5:
				UApp.openStore(game);
				break;
			case 6:
			{
				Context context = game;
				UApp.showMessage(context, UApp.formatAmount(context, 30, true, false, context.getString(R.string.NN_hints)), false);
			} break;
			case 7:
			{
				if (game.boardView != null) {
					game.swipePending = false;
					game.resetSelection();
					game.updateToolbar();
					game.refreshLayout();
				}
			} break;
			case 8:
			{
				if (game.boardView != null) {
					Countdown countdown = game.countdown;
					if (countdown != null) {
						countdown.stop(true);
					}
				}
			} break;
			case 9:
			{
				game.setHighlight(true);
				game.boardView.refreshHandles();
			} break;
			case 10:
			{
				game.boardView.resetView();
				game.boardView.updateLayout();
				game.boardView.refreshHandles();
			} break;
			case 11:
				game.updateHintBar(false);
				break;
			case 12: // automatic solving, one cell per step
			{
				ActionTask task = game.autoSolveTask;
				PuzzleGrid grid = game.gameState2;
				if (game.autoSolving && game.boardView != null) {
					if (game.resumed) {
						if (game.autoSolveStart == 0L) {
							game.autoSolveStart = System.currentTimeMillis();
						}
						// Delay depends on elapsed time. At 100 ms or less it is 50 ms, at 1100 ms
						// it is 30 ms, and from 2100 ms on it is 10 ms.
						long elapsed = System.currentTimeMillis() - game.autoSolveStart;
						// steps speed up from 50 ms to 10 ms during the first two seconds
						int delay = (int) Utils.lerp(50.0F, 10.0F, Utils.clamp((elapsed - 100L) / 2000.0F, 0.0F, 1.0F));
						SolveResult result = game.autoSolveResult;
						if (result == null || result.remaining == 0) {
							game.flagBits |= 0x80010;
							LineSolver solver = new LineSolver();
							SolveResult fresh = game.autoSolveResult = new SolveResult();
							if (!solver.solve(true, false, false, false, false, 0, game.gameState2, fresh)) {
								game.stopAutoSolve();
								return;
							}
							// When not animating, one cell of the fresh solution is overwritten.
							// The index comes from 69069 * seed, and the value is seed modulo the
							// palette size, or 2 for monochrome. Masking with 0x7fffffff keeps
							// both non-negative before the modulo.
							if (!game.animating) {
								byte[] cells = game.autoSolveResult.cells;
								long seed = game.autoSolveStart + elapsed;
								cells[((int) (69069L * seed) & 0x7fffffff) % cells.length] = (byte) ((0x7fffffff & (int) seed)
										% (grid.colored ? grid.palette.length : 2));
							}
						}
						int index = 0;
						for (int row = 0; row < grid.rows; row++) {
							for (int column = 0; column < grid.columns; column++) {
								Cell cell = grid.cells[index];
								byte target = game.autoSolveResult.cells[index];
								byte value = cell.value;
								// Only one cell changes per run. Cells that already match, equal
								// their fixedValue, have target -1 or are locked are skipped.
								if (value != target && value != cell.fixedValue && target != -1 && !cell.isLocked()) {
									cell.setValue(target, false, true);
									game.boardView.cellLayer.markDirty();
									game.boardView.refreshHud();
									// remaining counts down the planned changes. The step that
									// reaches zero waits twice as long, and the next run then
									// solves again.
									int wait = --game.autoSolveResult.remaining <= 0 ? delay * 2 : delay;
									game.getHandler().postDelayed(task, wait);
									return;
								}
								index++;
							}
						}
						// When no cell differs, nothing is reposted, so the chain stops.
						return;
					}
					// While paused, the task is parked in pendingTask instead of being reposted.
					game.pendingTask = task;
				}
			} break;
			case 13:
			{
				if (game.boardView != null && !game.overlayPinned) {
					game.overlayArrow.clearAnimation();
					game.overlayArrow.setVisibility(View.INVISIBLE);
				}
			} break;
			case 14:
				game.updateToolbar();
				break;
			case 15:
			{
				Dialog dialog = game.progressDialog;
				if (dialog != null && dialog.isShowing()) {
					String text = TextConcat.join(game.getString(R.string.seems_too_difficult), "\n");
					String message = new StringBuilder(text).append(game.getString(R.string.simplify_hint)).toString();
					DialogUtils.setMessage(game.progressDialog, message);
					Dialog current = game.progressDialog;
					if (current != null && current.isShowing()) {
						View cancel = current.findViewById(R.id.btnCancel);
						if (cancel != null) {
							cancel.setVisibility(View.VISIBLE);
							cancel.setOnClickListener(new DialogAction(current, 17));
						}
					}
				}
			} break;
			case 16:
			{
				if (game.boardView != null && game.hintState == 0) {
					game.showHintPrompt(false, true);
				}
			} break;
			case 17:
			{
				if (game.boardView != null && !game.overlayPinned) {
					game.overlayFrame.clearAnimation();
					game.overlayFrame.setVisibility(View.INVISIBLE);
				}
			} break;
			case 18:
			{
				if (game.boardView != null && !game.rowOverlayPinned) {
					game.rowOverlay.clearAnimation();
					game.rowOverlay.setVisibility(View.INVISIBLE);
				}
			} break;
			case 19:
			{
				if (game.boardView != null && !game.swipeOverlayPinned) {
					game.swipeOverlayLeft.clearAnimation();
					game.swipeOverlayLeft.setVisibility(View.INVISIBLE);
					game.swipeOverlayRight.clearAnimation();
					game.swipeOverlayRight.setVisibility(View.INVISIBLE);
				}
			} break;
			case 20:
			{
				if (game.boardView != null && !game.zoomOverlayPinned) {
					game.zoomOverlayIn.clearAnimation();
					game.zoomOverlayIn.setVisibility(View.INVISIBLE);
					game.zoomOverlayOut.clearAnimation();
					game.zoomOverlayOut.setVisibility(View.INVISIBLE);
				}
			} break;
			case 21:
			{
				if (game.boardView != null && !game.menuOverlayPinned) {
					game.menuOverlay.clearAnimation();
					game.menuOverlay.setVisibility(View.INVISIBLE);
				}
			} break;
			case 22:
			{
				if (game.boardView != null && !game.hintOverlayPinned) {
					game.hintOverlay.clearAnimation();
					game.hintOverlay.setVisibility(View.INVISIBLE);
				}
			} break;
			case 23:
			{
				if (game.boardView != null && !game.undoOverlayPinned) {
					game.undoOverlay.clearAnimation();
					game.undoOverlay.setVisibility(View.INVISIBLE);
				}
			} break;
			case 24:
				if (!Game2.instance.isGuildActive(true)) {
					game.guildButton.setVisibility(View.GONE);
				}
				break;
			case 25:
				game.reloadBoard();
				game.refreshLayout();
				break;
			case 26:
				revealNextView();
				break;
			default:
				game.setHighlight(false);
				break;
		}
	}

}
