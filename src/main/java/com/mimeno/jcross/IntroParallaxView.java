/*
 * Draws an animated intro scene each frame: a background image, an optional multiply-blended
 * overlay, a particle burst and a ground image. A 2000 ms clock in elapsedMs drives t and t2 =
 * (1−t)², which slide the background and ground into place; at t ≥ 0.5 the burst is spawned. The
 * particle list is shared by spawnParticles, which fills it, and onDraw, which moves, ages,
 * removes and draws the particles. onDraw keeps scheduling frames while animating is set or any
 * particle is alive.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import unnamed.CommonUtils;
import unnamed.Logger2;
import unnamed.Particle;

public class IntroParallaxView extends View
{
	public float density;
	public Bitmap backgroundBitmap;
	public boolean landscape;
	public BitmapShader overlayShader;
	public Bitmap groundBitmap;
	public Bitmap overlayBitmap;
	public Bitmap particleBitmap;

	public final PorterDuffXfermode blendMode;

	/**
	 * Its level is the upper bound applied to particle alpha in onDraw.
	 */
	public final Logger2 tint;
	public final ArrayList particles;
	public float particleScale;
	public long elapsedMs;
	public long lastFrameMs;
	public final Paint paint;
	public final Matrix matrix;
	public boolean animating;
	public boolean drawBackground;

	/**
	 * Set after the first spawn; a call with initial true does nothing before that.
	 */
	public boolean particlesSpawned;

	public IntroParallaxView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		tint = new Logger2(0, 0);
		tint.level = CommonUtils.clampInt(240, 0, 255);

		particles = new ArrayList();
		particleScale = 1f;
		elapsedMs = 0;
		lastFrameMs = 0;

		paint = new Paint();
		matrix = new Matrix();

		blendMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

		density = context.getResources().getDisplayMetrics().density;

		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
	}


	/**
	 * With initial false the list is cleared, the scale recomputed and 20 to 30 particles emitted
	 * from above the top edge; with initial true one particle is added from inside the view.
	 * Example: a 1080x1920 phone gives scale 1080/1080*3 = 3 and a source at (648, -192); on a
	 * tablet the scale becomes 1.8.
	 */
	public final void spawnParticles(boolean initial)
	{
		if (initial && !particlesSpawned) return; // not spawned yet

		// set initial parameters and clear particle buffer

		ArrayList pb = particles;
		if (!initial) pb.clear();

		int w = getWidth();
		int h = getHeight();

		if (w==0 || h==0) return; // no size yet

		if (!initial)
			particleScale = (float) Math.min(w, h) / 1080 * 3f;

		if (!initial && UApp.instance.isTablet())
			particleScale *= 0.6f;

		// spawn

		float sx = (float) w * 0.6f;
		float sy = (float) (initial ?  h : -h) * 0.1f;

		Random r = UApp.instance.random;
		int temp_iteration_count = initial ? 1 : 20 + r.nextInt(11);

		for (int i=0; i<temp_iteration_count; i++)
		{
			Particle p = new Particle();
			p.x = sx;
			p.y = sy;
			p.rotation = (float) r.nextInt(360);
			float r1_rad = p.rotation * 0.01745329f; // deg2rad
			float vx = (float) Math.cos(r1_rad);
			float vy = (float) Math.sin(r1_rad);
			float speed = (60f + r.nextFloat() * 30f) * 1f * particleScale;
			// Spin is between -60 and -179 degrees per simulated second.
			p.spin = -(60 + r.nextInt(120));

			p.x = sx + ((r.nextFloat() * 2f - 1f) * 0f * particleScale);
			p.y = sy + ((r.nextFloat()) * 0f * particleScale);

			p.velocityX = speed * vx;
			// abs keeps the start velocity pointing down, plus an extra 25 to 49.5 times the
			// scale.
			p.velocityY = speed * Math.abs(vy) + (0.5f * (50f+r.nextInt(50)) * particleScale);
			p.speedY = (100f + r.nextFloat() * 100f) * particleScale;

			p.size = (8f + r.nextFloat() * 10f) * particleScale;
			p.aspect = 0.7f + r.nextFloat() * 0.5f;

			// Life runs from 3 to 3.5 simulated seconds; invLife lets onDraw normalise remaining
			// life to 0..1.
			p.life = 3f + r.nextFloat() * 0.5f;
			p.invLife = 1f/p.life;

			pb.add(p);
		}

		particlesSpawned = true;
	}


	@Override
	public final void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();

		long ms = System.currentTimeMillis();
		long ms_dt = ms - lastFrameMs;

		// The first frame (lastFrameMs still 0) or a long pause would otherwise jump far ahead; at
		// most 100 ms is added per frame.
		if (ms_dt > 100)
			ms_dt = 100; //skip frames

		elapsedMs += ms_dt;
		lastFrameMs = ms;

		float t = animating ? CommonUtils.lerp((float) elapsedMs / 2000.f, 0f, 1f) : 1f;
		float t2 = (1f - t) * (1f - t);

		ArrayList pb = particles;

		if (w>0 && h>0)
		{
			Paint p = paint;
			Matrix m = matrix;

			if (drawBackground)
			{
				Bitmap back_bmp = backgroundBitmap;
				boolean landscape = w > h;
				// The bitmap is decoded again when orientation changes, and the old one recycled
				// first.
				if (back_bmp == null || landscape != this.landscape)
				{
					if (back_bmp!=null)
						back_bmp.recycle();

					back_bmp = BitmapFactory.decodeResource(getContext().getResources(),
							landscape ? R.drawable.main_bk_land : R.drawable.main_bk);

					backgroundBitmap = back_bmp;
					this.landscape = landscape;
				}

				if (back_bmp!=null)
				{
					int bmp_w = back_bmp.getWidth();
					// The bottom 96 rows are left out of the fit; the scale covers the view,
					// growing to the width when the height fit is too narrow.
					int bmp_h = back_bmp.getHeight() - 96;

					float scale = (float) h / (float) bmp_h;
					if (bmp_w * scale < w)
						scale = (float) w / (float) bmp_w;

					float dx = ((float) w - bmp_w * scale) * 0.5f;
					float dy = ((float) h - bmp_h * scale) * 0.5f;
					float ptf = (float) h * 0.175f;
					float pt1;
					// At t = 0 the image sits lower by min(96*scale, 0.175h); as t2 falls to 0 it
					// rises until its top 96 scaled rows are above the view.
					pt1 = Math.min(96f * scale, ptf);
					pt1 *= t2;

					m.setScale(scale, scale);
					m.postTranslate(dx, pt1 - 96f * scale + dy);
					canvas.drawBitmap(backgroundBitmap, m, p);

					if (overlayShader != null)
					{
						// The overlay moves with the same vertical offset; shader and xfermode are
						// cleared afterwards so later draws with this paint are plain.
						m.setTranslate(0, pt1);
						overlayShader.setLocalMatrix(m);

						p.setXfermode(blendMode);
						p.setShader(overlayShader);

						canvas.drawRect(0, 0, w, h, p);

						p.setShader(null);
						p.setXfermode(null);
					}
				}
			}

			if (particleBitmap!=null)
			{
				if (animating && !particlesSpawned && t >= 0.5f)
					spawnParticles(false);

				Bitmap particle_bmp;
				if (particlesSpawned)
				{
					particle_bmp = particleBitmap;

					float ms_dt_sec = (float) (int) ms_dt * 0.001f;
					// The simulation runs at half real time; for a 16 ms frame dt = 0.008 and
					// drag_factor = 0.7^0.008 ≈ 0.997.
					float dt = ms_dt_sec * 0.5f;
					float air_power = 0.3f; // smaller means faster particles movement
					float drag_factor = (float) Math.pow(1f - air_power, dt);
					float g = 35f;

					for (int i=0; i<pb.size(); i++)
					{
						Particle p_ = (Particle) pb.get(i);
						p_.life -= dt;

						if (p_.life <= 0)
						{
							// Stepping i back keeps the element that moved into this slot from
							// being skipped.
							pb.remove(i);
							i--;
							continue;
						}

						// x velocity loses 35*scale per simulated second while y velocity gains
						// the particle's own speedY.
						p_.velocityX += -g * particleScale * dt;
						p_.velocityY += p_.speedY * dt;

						// During the first 15% of life the particle moves twice as far per step.
						float dt1 = p_.life * p_.invLife > 0.85f ? dt * 2f : dt;

						p_.x += p_.velocityX * dt1;
						p_.y += p_.velocityY * dt1;

						if (drag_factor!=1f)
						{
							p_.velocityX *= drag_factor;
							p_.velocityY *= drag_factor;
						}

						p_.rotation += p_.spin * dt;
					}

					if (!pb.isEmpty())
					{
						int pm_w = particle_bmp.getWidth();

						// The bitmap width maps to 2 units, so a particle is drawn about 2*size
						// pixels wide, growing by up to 20% with age.
						float pm_scale = 2f / (float) pm_w;

						float px = -30f * particleScale; // todo: param
						float py = -20f * particleScale;

						int last_alpha = -1;
						for (Object e : pb)
						{
							Particle p_ = (Particle) e;

							float t_ = p_.life * p_.invLife; // life normalized

							t_ = 1f - t_; // to elapsed normalized

							if (t_ >= 1f) continue;

							float a = t_;
							// Alpha follows a triangle over life, then is multiplied by 1000 and
							// capped at tint.level, so it saturates quickly: at 6% of life a =
							// 0.12 gives 120.
							a = a < 0.5f ? a * 2f : (1f - a) * 2f;

							float max_a_level = 1000f;

							int alpha = CommonUtils.clampInt((int) (a*max_a_level),
									0, tint.level);

							if (alpha!=0)
							{
								float s = (1f+0.2f*t_); // expanding factor
								s = s * p_.size * pm_scale; // todo : cache scale

								m.setScale(s, s*p_.aspect);
								m.postRotate(p_.rotation, // angle
										px, py); // pivot point
								m.postTranslate(p_.x - px, p_.y - py);

								// Paint alpha is changed only when it differs, and restored to 255
								// afterwards so the ground is drawn opaque.
								if (last_alpha!=alpha)
								{
									p.setAlpha(alpha);
									last_alpha = alpha;
								}

								canvas.drawBitmap(particle_bmp, m, p);
							}
						}

						if (last_alpha!=255)
							p.setAlpha(255);
					}
				}

			}

			Bitmap ground_bmp = groundBitmap;
			if (ground_bmp!=null)
			{
				int bmp_w = ground_bmp.getWidth();
				int bmp_h = ground_bmp.getHeight();

				float scale = (float) h / (float) bmp_h;
				// Unlike the background, the ground fits inside the view, shrinking when wider
				// than it.
				if (bmp_w * scale > w)
					scale = (float) w / (float) bmp_w;

				float dx = ((float) w - bmp_w * scale) * 0.5f;
				float dy = ((float) h - bmp_h * scale) * 0.5f;

				float pt = bmp_h * scale * 0.5f;
				// The ground starts lower by half its scaled height and rises as t2 falls; it is
				// also shifted 9 dp left.
				dy += pt * t2;
				dx -= 9f * density;

				m.setScale(scale, scale);
				m.postTranslate(dx, dy);

				canvas.drawBitmap(ground_bmp, m, p);
			}
		}

		// Frames keep coming after animating turns off at 2000 ms until every particle has
		// expired.
		if (animating || !pb.isEmpty())
		{
			if (elapsedMs >= 2000)
				animating = false;

			postInvalidateOnAnimation();
		}
	}
}
