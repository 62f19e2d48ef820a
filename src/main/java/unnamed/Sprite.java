/*
 * A sprite on a scrolling map: each frame it moves, animates, checks collisions and starts
 * scripted events. update() picks a path by state: 0 runs command-driven movement
 * (updateMovement), 2 follows or pushes relative to the stage hero (updateFollow), 3 runs the
 * scripted move chosen by moveKind (runCommand), 4 does nothing, and any other value runs NPC
 * behaviour (updateBehavior). A move is first staged in offsetX/offsetY and checked against map
 * hit boxes, map edges, triggers and other sprites, any of which may change or zero it before it
 * is added to posX/posY. Events go through runScript into the shared ScriptRunner, and lastEvent
 * stops the same event id from restarting until it is reset to -1. setPath, setMoveTo and
 * setMoveBy store the parameters that runCommand later consumes.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public Sprite()
	{
	}

	/**
	 * The stage supplies the hero, the camera and the sprite list; update, render and every
	 * collision method read it, so it must be set first.
	 */
	public void setStage(ActionState stage)
	{
		this.stage = stage;
	}

	/**
	 * The old animator is disposed before the path changes; loadAssets then rebuilds the animator
	 * and also reloads the overlay icon.
	 */
	public void setAnimFile(String path)
	{
		if (animator != null)
			animator.dispose();
		animFile = path;
		loadAssets();
	}

	/**
	 * usesAnimation takes priority over usesStaticImage. With both false neither animator nor
	 * image is loaded, and render draws only the overlay icon, if there is one.
	 */
	public void loadAssets()
	{
		if (usesAnimation)
		{
			animator = new AnimPlayer(animFile, imageFile);
			animator.setDrawBoxes(true);
		}
		else
		{
			if (usesStaticImage)
			{
				image = UiOverlay.getInstance().getImage(imageFile);
			}
		}
		// A null iconPath, or the bare "/role/" value, means no overlay icon is loaded.
		if ((iconPath != null) && !iconPath.equals("/role/"))
		{
			overlayImage = GameUtils.loadImage(iconPath);
		}
	}

	/**
	 * After this, render returns early for an animated sprite because animator is null, and a
	 * static sprite draws nothing because image is null.
	 */
	public void unload()
	{
		if (animator != null)
			animator.dispose();
		animator = null;
		if (image != null)
			image = null;
		overlayImage = null;
	}

	/**
	 * Box offsets are relative to posX/posY. The box's id also serves as this sprite's own event
	 * id in chooseDirection and handlePlayerContact, so a negative id means no event.
	 */
	public void setHitBox(Box box)
	{
		hitBox = box;
	}

	/**
	 * Also records the heading as the default. collideWithSprites restores that default on
	 * eligible sprites that are no longer touching, so every call here moves the place they return
	 * to.
	 */
	public void setDirection(int h)
	{
		direction = h;
		defDirection = h;
	}

	/**
	 * The order matters: chooseDirection may start this sprite's event before movement runs, and
	 * camera sync comes last so it sees the final position for the frame.
	 */
	public void update()
	{
		chooseDirection();
		if (state == 0)
		{
			updateMovement();
		}
		else if (state == 2)
		{
			updateFollow();
		}
		else if (state == 4)
		{
		}
		else if (state == 3)
		{
			runCommand(moveKind);
		}
		else
		{
			updateBehavior();
		}
		// startEffect does not set hasEffect, so an effect is ticked and drawn only after a caller
		// sets the flag. An effectDelay of -1 loops forever; a positive value counts completed
		// loops, because it drops by one each time the last frame is shown.
		if (hasEffect)
		{
			if (effectDelay == -1)
			{
				effect.nextFrame(effectFrame);
			}
			else
			{
				// Example: delay 2 plays two full loops; on the next update effectDelay is 0, so
				// the effect is disposed and the script's time counter advances if the script is
				// timed.
				if (effectDelay > 0)
				{
					if (effect.isLastFrame(effectFrame))
					{
						effectDelay--;
					}
					effect.nextFrame(effectFrame);
				}
				else
				{
					clearEffect();
					if (controller.timed)
					{
						controller.timeCounter++;
					}
				}
			}
		}
		// A deferred hide takes effect here at the end of the frame. Until then collideWithSprites
		// already skips this sprite.
		if (pendingHide)
		{
			visible = false;
			pendingHide = false;
		}
		// With needsSync set, the hero coordinates and the camera follow this sprite on every
		// update, whatever its state.
		if (needsSync)
		{
			stage.heroX = this.posX;
			stage.heroY = this.posY;
			stage.camera.setCamera(this.posX, this.posY);
		}
	}

	/**
	 * Nulling effect is required: startEffect builds a new player only when effect is null.
	 */
	public void clearEffect()
	{
		hasEffect = false;
		effectDelay = 0;
		if (effect != null)
		{
			effect.dispose();
			effect = null;
		}
	}

	/**
	 * Ignored while an effect exists. x and y are offsets from the sprite's position, and delay
	 * follows the loop-count rules in update.
	 */
	public void startEffect(String startDir, String endDir, int frame, int x, int y, int delay)
	{
		if (effect == null)
		{
			effect = new AnimPlayer(startDir, endDir);
			this.effectFrame = frame;
			this.effectX = x;
			this.effectY = y;
			this.effectDelay = delay;
		}
	}

	/**
	 * Positions are world coordinates; subtracting the scroll gives screen coordinates. Anchor 33
	 * is MIDP Graphics.HCENTER | Graphics.BOTTOM, so posX/posY mark the bottom centre of the
	 * sprite.
	 */
	public void render(Graphics g, int scrollX, int scrollY)
	{
		if ((overlayImage != null) && visible)
		{
			// The overlay icon is drawn centred 50 pixels above the sprite's anchor point.
			g.drawImage(overlayImage, this.posX - scrollX, this.posY - scrollY - 50, 33);
		}
		if (usesAnimation)
		{
			if (this.animator == null)
				return;
			if (visible)
			{
				animator.drawFrame(g, animFrame, this.posX - scrollX, this.posY - scrollY, mirrored);
				if (showDebug)
				{
					// The debug outline for animated sprites includes the pending offset, so it
					// shows where the box will be after this frame's move.
					g.setColor(0xff00);
					g.drawRect(this.posX + hitBox.x + offsetX - scrollX, this.posY + hitBox.y + offsetY - scrollY, hitBox.width, hitBox.height);
				}
			}
		}
		else
		{
			if (image == null)
				return;
			if (visible)
			{
				if (mirrored)
				{
					// Transform 2 is the MIDP Sprite.TRANS_MIRROR value, which flips the image
					// horizontally for mirrored sprites.
					GameUtils.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, this.posX - scrollX, this.posY - scrollY, 33);
				}
				else
				{
					GameUtils.drawImage(g, image, this.posX - scrollX, this.posY - scrollY, 33);
				}
				if (showDebug)
				{
					g.setColor(0xffffff);
					g.drawRect(this.posX + hitBox.x - scrollX, this.posY + hitBox.y - scrollY, hitBox.width, hitBox.height);
				}
			}
		}
		// The effect is drawn after the body, so it appears on top. Its position is the sprite's
		// position plus effectX/effectY.
		if (hasEffect)
		{
			effect.drawFrame(g, effectFrame, this.posX - scrollX + effectX, this.posY - scrollY + effectY, false);
		}
	}

	/**
	 * Checks only the axis of the current heading and rewrites the pending offset so the move
	 * stops at the map edge; returns true when it had to clamp. Example moving up: posY 20,
	 * hitBox.y -16, offsetY -6 gives a top of -2, so offsetY becomes -4 and the box top lands on
	 * 0.
	 */
	private boolean clampToEdge()
	{
		if (!enabled || !visible)
			return false;
		switch (direction)
		{
			case DIR_UP:
				if (this.posY + hitBox.y + offsetY < 0)
				{
					offsetY = -(this.posY + hitBox.y);
					return true;
				}
				break;
			case DIR_DOWN:
				// The lower edge is tested against posY itself, which is the bottom anchor, not
				// against the hit box.
				if (this.posY + offsetY > stage.camera.pixelHeight)
				{
					offsetY = stage.camera.pixelHeight - this.posY;
					return true;
				}
				break;
			case DIR_LEFT:
				if (this.posX + hitBox.x + offsetX < 0)
				{
					offsetX = -(this.posX + hitBox.x);
					return true;
				}
				break;
			case DIR_RIGHT:
				if (this.posX - hitBox.x + offsetX >= stage.camera.pixelWidth)
				{
					offsetX = stage.camera.pixelWidth - (this.posX - hitBox.x);
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * With check false nothing is tested and the result is false. The box tested is the hit box
	 * moved by the pending offset; queryBox is created on first use and reused after that.
	 */
	public boolean resolveObstacle(boolean check)
	{
		if (!enabled || !visible)
			return false;
		if (check)
		{
			if (queryBox == null)
				queryBox = new Box();
			queryBox.set(this.posX + hitBox.x + offsetX, this.posY + hitBox.y + offsetY, hitBox.width, hitBox.height);
			Box trigger = stage.camera.findHitBox(queryBox);
			if (trigger != null)
			{
				// Any hit cancels the pending move. A horizontal mover then gets a one-pixel
				// vertical nudge toward whichever side the obstacle leaves open, and a vertical
				// mover gets a horizontal one.
				offsetX = 0;
				offsetY = 0;
				if ((direction != DIR_UP) && (direction != DIR_DOWN))
				{
					if ((trigger.y < (this.posY - (hitBox.height >> 1))) && ((trigger.y + trigger.height) > (this.posY + hitBox.y + hitBox.height)))
					{
						offsetX = 0;
						offsetY = 0;
					}
					// The obstacle starts above the midline (half a hit-box height above posY) but
					// ends before the box bottom, so the nudge is one pixel down. The next test
					// gives one pixel up when it starts below the midline and reaches past the
					// bottom; an obstacle spanning both keeps offsets at 0.
					if ((trigger.y < (this.posY - (hitBox.height >> 1))) && ((trigger.y + trigger.height) < (this.posY + hitBox.y + hitBox.height)))
					{
						offsetY = 1;
						offsetX = 0;
					}
					if ((trigger.y > (this.posY - (hitBox.height >> 1))) && ((trigger.y + trigger.height) > (this.posY + hitBox.y + hitBox.height)))
					{
						offsetY = -1;
						offsetX = 0;
					}
				}
				else
				{
					if ((trigger.x < (this.posX - (hitBox.width >> 1))) && ((trigger.x + trigger.width) > (this.posX + hitBox.x + hitBox.width)))
					{
						offsetX = 0;
						offsetY = 0;
					}
					if ((trigger.x < (this.posX - (hitBox.width >> 1))) && ((trigger.x + trigger.width) < (this.posX + hitBox.x + hitBox.width)))
					{
						offsetX = 1;
						offsetY = 0;
					}
					if ((trigger.x > (this.posX - (hitBox.width >> 1))) && ((trigger.x + trigger.width) > (this.posX + hitBox.x + hitBox.width)))
					{
						offsetX = -1;
						offsetY = 0;
					}
				}
				// Callers treat true as blocked: updateBehavior picks a new heading, and
				// handlePlayerContact switches to the other axis.
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing while a script is running, while the sprite is disabled or hidden, or for any
	 * role other than 1.
	 */
	public void chooseDirection()
	{
		if (controller.running)
			return;
		if (!enabled || !visible)
			return;
		if (role != 1)
			return;
		if ((kind == 2) || (kind == 3) || (kind == 4) || (kind == 6) || (kind == 5))
		{
			switch (direction)
			{
				case DIR_UP:
					if ((this.posY > this.posY)
							&& (this.posX < this.posX + (hitBox.width >> 1))
							&& ((this.posX + hitBox.width) > (this.posX + (hitBox.width >> 1))))
					{
						moveDir = DIR_DOWN;
					}
					break;
				case DIR_DOWN:
					if ((this.posY < this.posY)
							&& (this.posX < this.posX + (hitBox.width >> 1))
							&& ((this.posX + hitBox.width) > (this.posX + (hitBox.width >> 1))))
					{
						moveDir = DIR_UP;
					}
					break;
				case DIR_LEFT:
					if ((this.posX > this.posX)
							&& (this.posY < this.posY + (hitBox.height >> 1))
							&& ((this.posY + hitBox.height) > (this.posY + (hitBox.height >> 1))))
					{
						moveDir = DIR_RIGHT;
					}
					break;
				case DIR_RIGHT:
					if ((this.posX < this.posX)
							&& (this.posY < this.posY + (hitBox.height >> 1))
							&& ((this.posY + hitBox.height) > (this.posY + (hitBox.height >> 1))))
					{
						moveDir = DIR_LEFT;
					}
					break;
			}
		}
		else if (((kind == 0) || (kind == 1)) && (moveMode == 0))
		{
			switch (direction)
			{
				case DIR_UP:
					animFrame = 1;
					break;
				case DIR_DOWN:
					animFrame = 0;
					break;
				case DIR_LEFT:
					animFrame = 2;
					break;
				case DIR_RIGHT:
					animFrame = 3;
					break;
			}
		}
		// Raises this sprite's own hit-box event once. lastEvent blocks repeats until a collision
		// method resets it, and if the script does not start, idleMode returns to 1.
		int eventId = hitBox.id;
		if (eventId < 0)
			return;
		if (lastEvent == eventId)
		{
			return;
		}
		lastEvent = eventId;
		if (runScript(eventId, this) <= 0)
			idleMode = 1;
	}

	/**
	 * Tests this sprite's moved hit box against every other enabled, visible sprite that is not in
	 * state 0 or 2 and not waiting to hide. playerCollision selects which roles and kinds may
	 * react. The whole scan is skipped for a state-0 sprite while hasSkill is set.
	 */
	public void collideWithSprites(boolean playerCollision)
	{
		if ((state == 0) && GameState.getInstance().hasSkill)
		{
			return;
		}
		int npcNum = stage.sprites.length;
		for (int k = 0; k < npcNum; k++)
		{
			Sprite npc = stage.sprites[k];
			if (npc.pendingHide)
				continue;
			if ((npc.state != 0) && (npc.state != 2) && (npc != this) && npc.enabled && npc.visible)
			{
				if (GameUtils.rectsOverlap(this.posX + hitBox.x + offsetX, this.posY + hitBox.y + offsetY, hitBox.width, hitBox.height, npc.posX + npc.hitBox.x, npc.posY + npc.hitBox.y, npc.hitBox.width, npc.hitBox.height))
				{
					// Contact records the other sprite as the stage's pending target and cancels
					// this sprite's move. It also cancels the stage hero's move, unless this
					// sprite is kind 7.
					stage.setPendingTarget(npc);
					offsetX = 0;
					offsetY = 0;
					if (kind != 7)
					{
						stage.hero.offsetX = 0;
						stage.hero.offsetY = 0;
					}
					// A kind 7 mover ignores sprites that do not block others; its move is already
					// cancelled, and nothing else happens for that contact.
					if (npc.blocksOthers)
					{
						if (state == 0)
						{
						}
					}
					else if (kind == 7)
					{
						continue;
					}
					// These returns end the whole scan, so the remaining sprites are not visited
					// and lastEvent is not reset at the end.
					if (controller.running)
						return;

					if (npc.role == 1)
						return;

					// In a player collision, role 2 sprites and kinds 3 and 4 raise no event.
					// Otherwise role 3 sprites are skipped, and role 2 sprites react by kind
					// below.
					if (playerCollision)
					{
						if ((npc.role == 2) || (npc.kind == 3) || (npc.kind == 4))
						{
							continue;
						}
					}
					else
					{
						if (npc.role == 3)
						{
							continue;
						}
						if (npc.role == 2)
						{
							// Kind 7 can be pushed. Separation codes 4, 3, 2 and 1 are paired with
							// pushing up, down, left and right. On a match the pushed sprite takes
							// the heading, and this sprite gets a 2-pixel offset the same way, so
							// both move together; touched makes the pushed sprite move in its own
							// updateBehavior.
							if (npc.kind == 7)
							{
								int dir = GameUtils.rectSeparation(posX + hitBox.x, posY + hitBox.y, hitBox.width, hitBox.height, npc.posX + npc.hitBox.x, npc.posY + npc.hitBox.y, npc.hitBox.width, npc.hitBox.height);
								if (dir != 0)
								{
									npc.touched = true;
								}
								switch (direction)
								{
									case DIR_UP:
										if (dir == 4)
										{
											npc.setDirection(DIR_UP);
											offsetY = -2;
										}
										break;
									case DIR_DOWN:
										if (dir == 3)
										{
											npc.setDirection(DIR_DOWN);
											offsetY = 2;
										}
										break;
									case DIR_LEFT:
										if (dir == 2)
										{
											npc.setDirection(DIR_LEFT);
											offsetX = -2;
										}
										break;
									case DIR_RIGHT:
										if (dir == 1)
										{
											npc.setDirection(DIR_RIGHT);
											offsetX = 2;
										}
										break;
								}
								continue;
							}
							// Patrollers turn toward this sprite: kind 6 along x through horizDir,
							// kind 5 along y through vertDir.
							if (npc.kind == 6)
							{
								if (this.posX > npc.posX)
								{
									npc.horizDir = DIR_RIGHT;
								}
								else
								{
									npc.horizDir = DIR_LEFT;
								}
							}
							else if (npc.kind == 5)
							{
								if (this.posY > npc.posY)
								{
									npc.vertDir = DIR_DOWN;
								}
								else
								{
									npc.vertDir = DIR_UP;
								}
							}
							else if ((npc.kind == 2) || (npc.kind == 3) || (npc.kind == 4))
							{
								// For kinds 2 to 4, the column or row test checks that the other
								// sprite spans this sprite's centre line. The sprite ahead is
								// turned to face this one; one behind makes this sprite reverse.
								// Example moving up with this.posY above npc.posY: this sprite
								// turns down.
								switch (direction)
								{
									case DIR_UP:
										if ((this.posY > npc.posY)
												&& (npc.posX < this.posX + (hitBox.width >> 1))
												&& ((npc.posX + npc.hitBox.width) > (this.posX + (hitBox.width >> 1))))
										{
											npc.moveDir = DIR_DOWN;
										}
										if ((this.posY < npc.posY)
												&& (npc.posX < this.posX + (hitBox.width >> 1))
												&& ((npc.posX + npc.hitBox.width) > (this.posX + (hitBox.width >> 1))))
										{
											setDirection(DIR_DOWN);
										}
										break;
									case DIR_DOWN:
										if ((this.posY < npc.posY)
												&& (npc.posX < this.posX + (hitBox.width >> 1))
												&& ((npc.posX + npc.hitBox.width) > (this.posX + (hitBox.width >> 1))))
										{
											npc.moveDir = DIR_UP;
										}
										if ((this.posY > npc.posY)
												&& (npc.posX < this.posX + (hitBox.width >> 1))
												&& ((npc.posX + npc.hitBox.width) > (this.posX + (hitBox.width >> 1))))
										{
											setDirection(DIR_UP);
										}
										break;
									case DIR_LEFT:
										if ((this.posX > npc.posX)
												&& (npc.posY < this.posY + (hitBox.height >> 1))
												&& ((npc.posY + npc.hitBox.height) > (this.posY + (hitBox.height >> 1))))
										{
											npc.moveDir = DIR_RIGHT;
										}
										if ((this.posX < npc.posX)
												&& (npc.posY < this.posY + (hitBox.height >> 1))
												&& ((npc.posY + npc.hitBox.height) > (this.posY + (hitBox.height >> 1))))
										{
											setDirection(DIR_RIGHT);
										}
										break;
									case DIR_RIGHT:
										if ((this.posX < npc.posX)
												&& (npc.posY < this.posY + (hitBox.height >> 1))
												&& ((npc.posY + npc.hitBox.height) > (this.posY + (hitBox.height >> 1))))
										{
											npc.moveDir = DIR_LEFT;
										}
										if ((this.posX > npc.posX)
												&& (npc.posY < this.posY + (hitBox.height >> 1))
												&& ((npc.posY + npc.hitBox.height) > (this.posY + (hitBox.height >> 1))))
										{
											setDirection(DIR_LEFT);
										}
										break;
								}
							}
						}
					}

					// The other sprite's hit-box id is its event. A repeat of lastEvent ends the
					// scan. A new event turns the other sprite to face this one, and if the script
					// starts, its wanderTicks becomes 0; seekPlayer then treats it as ready to
					// retreat.
					int eventId = npc.hitBox.id;
					if (eventId < 0)
						continue;

					if (lastEvent == eventId)
					{
						return;
					}
					lastEvent = eventId;
					faceTarget(npc);
					if (runScript(eventId, npc) > 0)
						npc.wanderTicks = 0;
					continue;
				}
				// Eligible sprites that do not overlap are reset every call: free to wander, not
				// targeted, and facing their default heading again.
				npc.idleMode = 1;
				npc.targeted = false;
				npc.direction = npc.defDirection;
			}
		}
		lastEvent = -1;
	}

	/**
	 * Only for animated sprites with more than one frame. The other sprite turns along the larger
	 * axis of the gap toward this one, and ties go to the vertical axis because the comparisons
	 * are strict. Example: this at (100,50), npc at (80,40) gives dx 20 > dy 10, so it faces
	 * right.
	 */
	private void faceTarget(Sprite npc)
	{
		if (!npc.usesAnimation)
			return;
		if (npc.animator.getFrameCount() <= 1)
			return;
		if (this.posX > npc.posX)
		{
			if (this.posY > npc.posY)
			{
				if ((this.posX - npc.posX) > (this.posY - npc.posY))
				{
					npc.direction = DIR_RIGHT;
				}
				else
				{
					npc.direction = DIR_DOWN;
				}
			}
			else if ((this.posX - npc.posX) > (npc.posY - this.posY))
			{
				npc.direction = DIR_RIGHT;
			}
			else
			{
				npc.direction = DIR_UP;
			}
		}
		else if (this.posY > npc.posY)
		{
			if ((npc.posX - this.posX) > (this.posY - npc.posY))
			{
				npc.direction = DIR_LEFT;
			}
			else
			{
				npc.direction = DIR_DOWN;
			}
		}
		else if ((npc.posX - this.posX) > (npc.posY - this.posY))
		{
			npc.direction = DIR_LEFT;
		}
		else
		{
			npc.direction = DIR_UP;
		}
	}

	/**
	 * Chases the stage hero for kinds 3 and 4. lookAhead becomes 2 while the hero is inside
	 * sightBox. updateBehavior adds lookAhead to the step, so the step grows from 2 to 4 pixels on
	 * the next frame. Touching the hero starts this sprite's event.
	 */
	public void handlePlayerContact()
	{
		lookAhead = 0;
		if (GameState.getInstance().mapSession.pathing || UiOverlay.getInstance().dialogVisible)
			return;
		if (GameState.getInstance().hasSkill)
			return;
		// Menus, pathing, black bars, a running script, a pending hide, or a disabled or hidden
		// state all suspend contact handling; lookAhead stays 0.
		if (stage.blackBars || pendingHide || !enabled || !visible || controller.running)
			return;
		Sprite player = stage.hero;
		if (GameUtils.rectsOverlap(this.posX + sightBox.x, this.posY + sightBox.y + offsetY, sightBox.width, sightBox.height, player.posX, player.posY + player.hitBox.y, player.hitBox.width, player.hitBox.height))
		{
			lookAhead = 2;
			if (GameUtils.rectsOverlap(this.posX + hitBox.x, this.posY + hitBox.y + offsetY, hitBox.width, hitBox.height, player.posX + player.hitBox.x, player.posY + player.hitBox.y, player.hitBox.width, player.hitBox.height))
			{
				// Touching stops both sprites. Pending mode 7 hides this sprite, and input is
				// locked unless canTrade is set. The pending mode is set even when the event id is
				// negative.
				moveMode = 0;
				offsetX = 0;
				offsetY = 0;
				player.moveMode = 0;
				player.offsetX = 0;
				player.offsetY = 0;
				if (stage.pendingMode == 7)
				{
					visible = false;
				}
				if (!GameState.getInstance().canTrade)
				{
					InputHandler.getInstance().setInputLocked(true);
				}
				int eventId = hitBox.id;
				stage.setPendingMode(eventId);
				if (eventId < 0)
					return;
				if (lastEvent == eventId)
				{
					return;
				}
				lastEvent = eventId;
				runScript(eventId, this);
				return;
			}
			// The chaser moves along the larger axis of its gap to the hero. If resolveObstacle
			// reports that heading blocked, it takes the other axis and shows that axis's walking
			// frame. Example: hero (130,110), this (100,100) gives dx 30 > dy 10, so it moves
			// right, or down with frame 4 when blocked.
			if (player.posX > this.posX)
			{
				if (player.posY > this.posY)
				{
					if ((player.posX - this.posX) > (player.posY - this.posY))
					{
						if (player.posX == this.posX)
						{
							moveDir = DIR_DOWN;
						}
						else if (resolveObstacle(true))
						{
							moveDir = DIR_DOWN;
							animFrame = 4;
						}
						else
						{
							moveDir = DIR_RIGHT;
						}
					}
					else if (player.posY == this.posY)
					{
						moveDir = DIR_RIGHT;
					}
					else if (resolveObstacle(true))
					{
						moveDir = DIR_RIGHT;
						animFrame = 7;
					}
					else
					{
						moveDir = DIR_DOWN;
					}
				}
				else
				{
					if ((player.posX - this.posX) > (this.posY - player.posY))
					{
						if (player.posX == this.posX)
						{
							moveDir = DIR_UP;
						}
						else if (resolveObstacle(true))
						{
							moveDir = DIR_UP;
							animFrame = 5;
						}
						else
						{
							moveDir = DIR_RIGHT;
						}
					}
					else
					{
						if (player.posY == this.posY)
						{
							moveDir = DIR_RIGHT;
						}
						else if (resolveObstacle(true))
						{
							moveDir = DIR_RIGHT;
							animFrame = 7;
						}
						else
						{
							moveDir = DIR_UP;
						}
					}
				}
			}
			else
			{
				if (player.posY > this.posY)
				{
					if ((this.posX - player.posX) > (player.posY - this.posY))
					{
						if (player.posX == this.posX)
						{
							moveDir = DIR_DOWN;
						}
						else if (resolveObstacle(true))
						{
							moveDir = DIR_DOWN;
							animFrame = 4;
						}
						else
						{
							moveDir = DIR_LEFT;
						}
					}
					else
					{
						if (player.posY == this.posY)
						{
							moveDir = DIR_LEFT;
						}
						else if (resolveObstacle(true))
						{
							moveDir = DIR_LEFT;
							animFrame = 6;
						}
						else
						{
							moveDir = DIR_DOWN;
						}
					}
				}
				else
				{
					if ((this.posX - player.posX) > (this.posY - player.posY))
					{
						if (player.posX == this.posX)
						{
							moveDir = DIR_UP;
						}
						else if (resolveObstacle(true))
						{
							moveDir = DIR_UP;
							animFrame = 5;
						}
						else
						{
							moveDir = DIR_LEFT;
						}
					}
					else
					{
						if (player.posY == this.posY)
						{
							moveDir = DIR_LEFT;
						}
						else if (resolveObstacle(true))
						{
							moveDir = DIR_LEFT;
							animFrame = 6;
						}
						else
						{
							moveDir = DIR_UP;
						}
					}
				}
			}
			// Seeing the hero without touching re-arms events, so the next touch can start the
			// same event again.
			lastEvent = -1;
		}
		else
		{
			lookAhead = 0;
		}
	}

	/**
	 * Contact response for kinds 2, 5 and 6, rate-limited by seekReady and cooldown. On touching
	 * the party leader, a sprite with wanderTicks left turns toward the leader. One whose
	 * wanderTicks was zeroed by a started script retreats or picks a random heading and pauses 10
	 * calls.
	 */
	public void seekPlayer()
	{
		if (!enabled || !visible)
			return;
		if (controller.running)
			return;
		if (GameState.getInstance().hasSkill)
			return;

		if (!controller.running && seekReady)
		{
			Sprite player = stage.hero;
			// i stays 0, so every partyRoles[i] read here is the party leader, the same as
			// partyRoles[0].
			int i = 0;
			if (GameUtils.rectsOverlap(this.posX + hitBox.x - offsetX, this.posY + hitBox.y - offsetY, hitBox.width, hitBox.height, player.posX + player.hitBox.x, player.posY + player.hitBox.y, player.hitBox.width, player.hitBox.height))
			{
				seekReady = false;
				offsetX = 0;
				offsetY = 0;
				if (wanderTicks > 0)
				{
					canWander = false;
					idleMode = 0;
					if (kind == 6)
					{
						if (GameState.partyRoles[i].posX > this.posX)
						{
							horizDir = DIR_RIGHT;
						}
						else
						{
							horizDir = DIR_LEFT;
						}
					}
					else if (kind == 5)
					{
						if (GameState.partyRoles[i].posY > this.posY)
						{
							vertDir = DIR_DOWN;
						}
						else
						{
							vertDir = DIR_UP;
						}
					}
					else
					{
						// The quadrant tests use strict inequalities, so when the leader shares an
						// x or y with this sprite no block matches and moveDir keeps its old
						// value.
						if ((GameState.partyRoles[0].posX > this.posX) && (GameState.partyRoles[0].posY > this.posY))
						{
							if ((GameState.partyRoles[0].posX - this.posX) > (GameState.partyRoles[0].posY - this.posY))
							{
								moveDir = DIR_RIGHT;
							}
							else
							{
								moveDir = DIR_DOWN;
							}
						}
						if ((GameState.partyRoles[0].posX < this.posX) && (GameState.partyRoles[0].posY > this.posY))
						{
							if ((GameState.partyRoles[0].posX - this.posX) > (GameState.partyRoles[0].posY - this.posY))
							{
								moveDir = DIR_LEFT;
							}
							else
							{
								moveDir = DIR_DOWN;
							}
						}
						if ((GameState.partyRoles[0].posX > this.posX) && (GameState.partyRoles[0].posY < this.posY))
						{
							if ((GameState.partyRoles[0].posX - this.posX) > (GameState.partyRoles[0].posY - this.posY))
							{
								moveDir = DIR_RIGHT;
							}
							else
							{
								moveDir = DIR_UP;
							}
						}
						if ((GameState.partyRoles[0].posX < this.posX) && (GameState.partyRoles[0].posY < this.posY))
						{
							if ((GameState.partyRoles[0].posX - this.posX) > (GameState.partyRoles[0].posY - this.posY))
							{
								moveDir = DIR_LEFT;
							}
							else
							{
								moveDir = DIR_UP;
							}
						}
					}
				}
				else
				{
					cooldown = 10;
					idleMode = 1;
					if (kind == 6)
					{
						if (GameState.partyRoles[i].posX > this.posX)
						{
							horizDir = DIR_LEFT;
						}
						else
						{
							horizDir = DIR_RIGHT;
						}
					}
					else if (kind == 5)
					{
						if (GameState.partyRoles[i].posY > this.posY)
						{
							vertDir = DIR_UP;
						}
						else
						{
							vertDir = DIR_DOWN;
						}
					}
					else
					{
						// choice is 1, 2 or 3. The x and y blocks are not exclusive, so when posY
						// differs a y block runs last and decides the heading.
						int choice = randomRange(1, 3);
						if (GameState.partyRoles[i].posX > this.posX)
						{
							if (choice == 1)
							{
								moveDir = DIR_UP;
							}
							if (choice == 2)
							{
								moveDir = DIR_LEFT;
							}
							if (choice == 3)
							{
								moveDir = DIR_RIGHT;
							}
						}
						if (GameState.partyRoles[i].posX < this.posX)
						{
							if (choice == 1)
							{
								moveDir = DIR_DOWN;
							}
							if (choice == 2)
							{
								moveDir = DIR_LEFT;
							}
							if (choice == 3)
							{
								moveDir = DIR_RIGHT;
							}
						}
						if (GameState.partyRoles[i].posY < this.posY)
						{
							if (choice == 1)
							{
								moveDir = DIR_UP;
							}
							if (choice == 2)
							{
								moveDir = DIR_RIGHT;
							}
							if (choice == 3)
							{
								moveDir = DIR_DOWN;
							}
						}
						if (GameState.partyRoles[i].posY > this.posY)
						{
							if (choice == 1)
							{
								moveDir = DIR_LEFT;
							}
							if (choice == 2)
							{
								moveDir = DIR_DOWN;
							}
							if (choice == 3)
							{
								moveDir = DIR_UP;
							}
						}
					}
				}
			}
		}
		// The countdown runs on every call that gets this far. Example: the retreat sets 10, and
		// seeking re-arms on the tenth later call, when 0 passes the test. The approach branch
		// leaves cooldown alone, so if it is already 0 or below, seeking re-arms in the same call.
		if (cooldown-- <= 0)
		{
			seekReady = true;
		}
	}

	/**
	 * Checks the moved hit box against the camera's enabled trigger boxes. Skipped while a
	 * scripted command is active, while hasSkill is set, or when disabled or hidden.
	 */
	public void collideWithTriggers(boolean alwaysCheck)
	{
		if (GameState.getInstance().hasSkill)
			return;
		if (this.command != 0)
			return;
		if (!enabled || !visible)
		{
			return;
		}

		int triggerNum = stage.camera.getHitBoxes().length;
		for (int k = 0; k < triggerNum; k++)
		{
			Box trigger = stage.camera.getHitBoxes()[k];
			if (!trigger.enabled)
				continue;
			if (GameUtils.rectsOverlap(this.posX + hitBox.x + offsetX, this.posY + hitBox.y + offsetY, hitBox.width, hitBox.height, trigger.x, trigger.y, trigger.width, trigger.height))
			{
				int eventId = trigger.id;
				// Visible triggers block every state but 0, which passes through them untouched.
				// Invisible ones block everything except kind 7, which ignores them.
				if (trigger.visible)
				{
					if (state == 0)
						continue;
					offsetX = 0;
					offsetY = 0;
				}
				else
				{
					if (kind == 7)
						continue;
					offsetX = 0;
					offsetY = 0;
				}
				// alwaysCheck picks which trigger kinds are not events: kinds 1 and 2 when true,
				// kinds 1 and 3 when false. The first event-capable overlap starts its script
				// without a target and ends the scan.
				if ((alwaysCheck) ? ((trigger.kind != 2) && (trigger.kind != 1)) : ((trigger.kind != 3) && (trigger.kind != 1)))
				{
					if (controller.running)
						return;
					if (lastEvent == eventId)
					{
						return;
					}
					lastEvent = eventId;
					runScript(eventId, null);
					return;
				}
			}
			else
			{
				// Any trigger the box does not touch resets lastEvent to -1.
				lastEvent = -1;
			}
		}
	}

	/**
	 * A result above 0 means the script started. In that case this sprite's movement stops, and a
	 * given target is marked targeted, which stops its random wandering in updateBehavior. It then
	 * stands and faces the party leader along the larger axis. Example: leader (50,200), target
	 * (100,100) gives |dx| 50 < |dy| 100 with the leader below, so it turns down.
	 */
	public int runScript(int eventId, Sprite target)
	{
		InputHandler.getInstance().debugPrintln("执行脚本(eventId="+eventId+")");
		int result = controller.startScript(eventId);
		if (result > 0)
		{
			moveMode = 0;
			if (target != null)
			{
				target.targeted = true;
				target.idleMode = 0;
				if ((GameState.partyRoles[0].posX > target.posX) && (GameState.partyRoles[0].posY > target.posY))
				{
					if (Math.abs(GameState.partyRoles[0].posX - target.posX) > Math.abs(GameState.partyRoles[0].posY - target.posY))
					{
						target.moveDir = DIR_RIGHT;
					}
					else
					{
						target.moveDir = DIR_DOWN;
					}
				}
				if ((GameState.partyRoles[0].posX < target.posX) && (GameState.partyRoles[0].posY > target.posY))
				{
					if (Math.abs(GameState.partyRoles[0].posX - target.posX) > Math.abs(GameState.partyRoles[0].posY - target.posY))
					{
						target.moveDir = DIR_LEFT;
					}
					else
					{
						target.moveDir = DIR_DOWN;
					}
				}
				if ((GameState.partyRoles[0].posX > target.posX) && (GameState.partyRoles[0].posY < target.posY))
				{
					if (Math.abs(GameState.partyRoles[0].posX - target.posX) > Math.abs(GameState.partyRoles[0].posY - target.posY))
					{
						target.moveDir = DIR_RIGHT;
					}
					else
					{
						target.moveDir = DIR_UP;
					}
				}
				if ((GameState.partyRoles[0].posX < target.posX) && (GameState.partyRoles[0].posY < target.posY))
				{
					if (Math.abs(GameState.partyRoles[0].posX - target.posX) > Math.abs(GameState.partyRoles[0].posY - target.posY))
					{
						target.moveDir = DIR_LEFT;
					}
					else
					{
						target.moveDir = DIR_UP;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Movement for state 0. command 0 stages free walking at moveSpeed, plus runBonus while
	 * hasSkill is set. Commands 1 to 3 force walking mode and drive a path leg, a walk to a
	 * target, or a fixed step. Walking frames are 4 down, 5 up, 6 left, 7 right.
	 */
	private void updateMovement()
	{

		if ((command == 1) || (command == 2) || (command == 3))
		{
			moveMode = 1;
		}
		if (GameState.getInstance().hasSkill)
		{
			runBonus = 1;
		}
		else
		{
			runBonus = 0;
		}
		if (moveMode == 1)
		{
			// For a path, fillX[curMove] is each leg's heading and fillY[curMove] is the
			// coordinate to reach on that leg's axis.
			if (command == 1)
			{
				setDirection(fillX[curMove]);
			}
			else if (command == 2)
			{
				// A target closer than moveSpeed is snapped to, so the step never overshoots. x is
				// closed before y.
				if (Math.abs(this.posX - targetX) < LevelConfig.moveSpeed)
				{
					this.posX = targetX;
				}
				if (Math.abs(this.posY - targetY) < LevelConfig.moveSpeed)
				{
					this.posY = targetY;
				}
				if (this.posX != targetX)
				{
					if (this.posX < targetX)
					{
						setDirection(DIR_RIGHT);
					}
					else if (this.posX > targetX)
					{
						setDirection(DIR_LEFT);
					}
				}
				else if (this.posY != targetY)
				{
					if (this.posY < targetY)
					{
						setDirection(DIR_DOWN);
					}
					else if (this.posY > targetY)
					{
						setDirection(DIR_UP);
					}
				}
			}
			else if (command == 3)
			{
				setDirection(attrIdDef);
			}
			switch (direction)
			{
				case DIR_UP:
					animFrame = 5;
					switch (command)
					{
						case 0:
							offsetY = -LevelConfig.moveSpeed - runBonus;
							break;
						case 1:
							if (this.posY > fillY[curMove])
							{
								moveMode = 1;
								this.posY -= moveAmount;
							}
							else
							{
								this.posY = fillY[curMove];
								curMove++;
							}
							break;
						case 2:
							offsetY = -LevelConfig.moveSpeed;
							break;
						// Without aniLand the sprite shows its standing frame, and the animator is
						// not advanced, so it slides the step distance.
						case 3:
							if (!aniLand)
							{
								animFrame = 1;
							}
							setStepVelocity();
							break;
					}
					break;
				case DIR_DOWN:
					animFrame = 4;
					switch (command)
					{
						case 0:
							offsetY = LevelConfig.moveSpeed + runBonus;
							break;
						case 1:
							if (this.posY < fillY[curMove])
							{
								moveMode = 1;
								this.posY += moveAmount;
							}
							else
							{
								this.posY = fillY[curMove];
								curMove++;
							}
							break;
						case 2:
							offsetY = LevelConfig.moveSpeed;
							break;
						case 3:
							if (!aniLand)
							{
								animFrame = 0;
							}
							setStepVelocity();
							break;
					}
					break;
				case DIR_LEFT:
					animFrame = 6;
					switch (command)
					{
						case 0:
							offsetX = -LevelConfig.moveSpeed - runBonus;
							break;
						case 1:
							if (this.posX > fillY[curMove])
							{
								moveMode = 1;
								this.posX -= moveAmount;
							}
							else
							{
								this.posX = fillY[curMove];
								curMove++;
							}
							break;
						case 2:
							offsetX = -LevelConfig.moveSpeed;
							break;
						case 3:
							if (!aniLand)
							{
								animFrame = 2;
							}
							setStepVelocity();
							break;
					}
					break;
				case DIR_RIGHT:
					animFrame = 7;
					switch (command)
					{
						case 0:
							offsetX = LevelConfig.moveSpeed + runBonus;
							break;
						case 1:
							if (this.posX < fillY[curMove])
							{
								moveMode = 1;
								this.posX += moveAmount;
							}
							else
							{
								this.posX = fillY[curMove];
								curMove++;
							}
							break;
						case 2:
							offsetX = LevelConfig.moveSpeed;
							break;
						case 3:
							if (!aniLand)
							{
								animFrame = 3;
							}
							setStepVelocity();
							break;
					}
					break;
			}
			// For free walking the checks run in a fixed order (obstacles, map edge, triggers,
			// sprites), and each may zero the staged offset before it is applied.
			switch (command)
			{
				case 0:
					resolveObstacle(true);
					clampToEdge();
					collideWithTriggers(false);
					collideWithSprites(false);
					break;
				case 1:
					// The path ends once curMove passes the last leg. Example: three legs end when
					// curMove reaches 3. Then control returns to command 0 and the timer advances.
					if (curMove > fillX.length - 1)
					{
						moveMode = 0;
						curMove = 0;
						command = 0;
						if (controller.timed)
						{
							controller.timeCounter++;
						}
						GameState.getInstance().wasVisited = false;
						break;
					}
					break;
				case 2:
					if ((this.posX == targetX) && (this.posY == targetY))
					{
						moveMode = 0;
						setDirection(targetDir);
						command = 0;
						if (controller.timed)
						{
							controller.timeCounter++;
						}
						GameState.getInstance().allowMove = false;
					}
					break;
				case 3:
					// Example: turns 32 and moveAmount 4 finish after 8 frames.
					progress += moveAmount;
					if (progress >= turns)
					{
						progress = 0;
						turns = 0;
						moveMode = 0;
						command = 0;
						if (controller.timed)
						{
							controller.timeCounter++;
						}
						GameState.getInstance().showPath = false;
					}
					break;
			}
			// The staged offset is applied once and then cleared, so the next frame starts from
			// zero.
			if ((offsetX != 0) || (offsetY != 0))
			{
				this.posX += offsetX;
				this.posY += offsetY;
				offsetX = 0;
				offsetY = 0;
			}
			if ((animator != null)
					&& ((command != 3)
					|| aniLand))
			{
				animator.nextFrame(animFrame);
			}
		}
		else
		{
			if (moveMode == 0)
			{
				// During a playAnimation wait, or while eventState is 2, the stage hero shows an
				// action frame. The groups start at 8, 12, 16 and 24 for eventState 0 to 3, plus
				// the same direction offset as the standing frames (down 0, up 1, left 2, right
				// 3).
				if ((aniWaiting) || (eventState == 2))
				{
					switch (stage.hero.direction)
					{
						case DIR_UP:
							switch (eventState)
							{
								case 0:
									stage.hero.animFrame = 9;
									break;
								case 1:
									stage.hero.animFrame = 13;
									break;
								case 2:
									stage.hero.animFrame = 17;
									break;
								case 3:
									stage.hero.animFrame = 25;
									break;
							}
							break;
						case DIR_DOWN:
							switch (eventState)
							{
								case 0:
									stage.hero.animFrame = 8;
									break;
								case 1:
									stage.hero.animFrame = 12;
									break;
								case 2:
									stage.hero.animFrame = 16;
									break;
								case 3:
									stage.hero.animFrame = 24;
									break;
							}
							break;
						case DIR_LEFT:
							switch (eventState)
							{
								case 0:
									stage.hero.animFrame = 10;
									break;
								case 1:
									stage.hero.animFrame = 14;
									break;
								case 2:
									stage.hero.animFrame = 18;
									break;
								case 3:
									stage.hero.animFrame = 26;
									break;
							}
							break;
						case DIR_RIGHT:
							switch (eventState)
							{
								case 0:
									stage.hero.animFrame = 11;
									break;
								case 1:
									stage.hero.animFrame = 15;
									break;
								case 2:
									stage.hero.animFrame = 19;
									break;
								case 3:
									stage.hero.animFrame = 27;
									break;
							}
							break;
					}
				}
				else
				{
					switch (this.direction)
					{
						case DIR_UP:
							this.animFrame = 1;
							break;
						case DIR_DOWN:
							this.animFrame = 0;
							break;
						case DIR_LEFT:
							this.animFrame = 2;
							break;
						case DIR_RIGHT:
							this.animFrame = 3;
							break;
					}
				}
				// effectDelay here counts completed loops of the action animation, and it is the
				// same field update() uses for the overlay effect. When it runs out, the timer
				// advances, canSave is cleared, and the frame becomes birthday; when eventState is
				// 2, the animation is neither reset nor switched.
				if (aniWaiting && animator.isLastFrame(animFrame))
				{
					effectDelay--;
					if (effectDelay <= 0)
					{
						if (controller.timed)
						{
							controller.timeCounter++;
						}
						if (eventState != 2)
						{
							animator.setFrame(animFrame, 0);
							animFrame = birthday;
						}
						GameState.getInstance().canSave = false;
						aniWaiting = false;
						effectDelay = 0;
					}
				}
				if (animator != null)
				{
					animator.nextFrame(animFrame);
				}
			}
			else if (moveMode == 2)
			{
			}
		}
		// The camera follows this sprite unless the stage has locked it or is moving it.
		if (enabled && (!stage.cameraLocked) && (!stage.cameraMoving))
		{
			stage.heroX = this.posX;
			stage.heroY = this.posY;
			stage.camera.setCamera(this.posX, this.posY);
		}
	}

	/**
	 * Chooses the frame after a scripted step: walking frames 4 to 7 while moving, standing frames
	 * 0 to 3 while stopped. Without animateMoving, frame 0 is always used. A command 3 step
	 * without aniLand also shows the standing frame.
	 */
	public void refreshAnim(int command)
	{
		if (animateMoving)
		{
			if (moveMode == 1)
			{
				switch (direction)
				{
					case DIR_UP:
						animFrame = 5;
						break;
					case DIR_DOWN:
						animFrame = 4;
						break;
					case DIR_LEFT:
						animFrame = 6;
						break;
					case DIR_RIGHT:
						animFrame = 7;
						break;
				}
			}
			else if (moveMode == 0)
			{
				switch (direction)
				{
					case DIR_UP:
						animFrame = 1;
						break;
					case DIR_DOWN:
						animFrame = 0;
						break;
					case DIR_LEFT:
						animFrame = 2;
						break;
					case DIR_RIGHT:
						animFrame = 3;
						break;
				}
			}
			if (command == 3)
			{
				switch (direction)
				{
					case DIR_UP:
						if (!aniLand)
						{
							animFrame = 1;
						}
						break;
					case DIR_DOWN:
						if (!aniLand)
						{
							animFrame = 0;
						}
						break;
					case DIR_LEFT:
						if (!aniLand)
						{
							animFrame = 2;
						}
						break;
					case DIR_RIGHT:
						if (!aniLand)
						{
							animFrame = 3;
						}
						break;
				}
			}
		}
		else
		{
			animFrame = 0;
		}
		if (animator != null)
		{
			animator.nextFrame(animFrame);
		}
	}

	/**
	 * Returns a value from min to min + range - 1. Example: randomRange(1, 4) yields 1 to 4, the
	 * four heading values. The Random is created on first use.
	 */
	public int randomRange(int min, int range)
	{
		if (random == null)
		{
			random = new Random();
		}
		return min + (Math.abs(random.nextInt()) % range);
	}

	/**
	 * NPC behaviour for any state not dispatched elsewhere by update. The kind sets speed and mode
	 * (0 waits for opcode 13, 1 stands, 2 to 6 wander, 7 is pushed). Then come random wandering,
	 * obstacle and edge reactions, contact handling, and applying the staged offset.
	 */
	private void updateBehavior()
	{
		if (!visible)
			return;
		if (state == 4)
			return;
		if (state != 3)
		{
			if (kind == 0)
			{
				// A kind 0 sprite acts only when the script's current opcode is 13, and it
				// consumes that opcode by setting it to -1.
				if (controller.currentOpcode != 13)
				{
					return;
				}
				controller.currentOpcode = -1;
			}
			else if (kind == 7)
			{
				moveMode = 1;
				if (touched)
				{
					moveDistance = 2;
					collideWithTriggers(false);
				}
				else
				{
					moveDistance = 0;
				}
			}

			if (kind == 1)
			{
				moveMode = 0;
			}

			// For kinds 2 to 6, idleMode drives whether they walk, and the heading comes from
			// moveDir, or from horizDir (kind 6) or vertDir (kind 5). Kinds 3 and 4 add lookAhead
			// to the 2-pixel step.
			if (kind == 2)
			{
				moveDistance = 2;
				moveMode = idleMode;
				setDirection(moveDir);
			}
			else if (kind == 3)
			{
				moveDistance = lookAhead + 2;
				moveMode = idleMode;
				setDirection(moveDir);
			}
			else if (kind == 4)
			{
				animFrame = 0;
				moveDistance = lookAhead + 2;
				moveMode = idleMode;
				setDirection(moveDir);
			}
			else if (kind == 6)
			{
				moveDistance = 2;
				animFrame = 0;
				moveMode = idleMode;
				setDirection(horizDir);
			}
			else if (kind == 5)
			{
				animFrame = 0;
				moveDistance = 2;
				moveMode = idleMode;
				setDirection(vertDir);
			}

			if (moveMode == 1)
			{
				switch (direction)
				{
					case DIR_UP:
						animFrame = 5;
						offsetY = -moveDistance;
						break;
					case DIR_DOWN:
						animFrame = 4;
						offsetY = moveDistance;
						break;
					case DIR_LEFT:
						animFrame = 6;
						offsetX = -moveDistance;
						break;
					case DIR_RIGHT:
						animFrame = 7;
						offsetX = moveDistance;
						break;
				}
				// A sprite that was pushed re-checks contact with other sprites after staging its
				// push.
				if (touched)
				{
					collideWithSprites(false);
					touched = false;
				}
			}
			else if (moveMode == 0)
			{
				switch (direction)
				{
					case DIR_UP:
						animFrame = 1;
						break;
					case DIR_DOWN:
						animFrame = 0;
						break;
					case DIR_LEFT:
						animFrame = 2;
						break;
					case DIR_RIGHT:
						animFrame = 3;
						break;
				}
			}
			// Untargeted walkers pick a new heading every 80 ticks (kind 5 draws 1 or 2, up or
			// down), then pause. Each pause holds idleMode 0 while wanderTicks counts down, then
			// walking resumes with wanderTicks reset to 20.
			if (!targeted)
			{
				if ((moveMode != 0) && (InputHandler.getInstance().getTicks() % 80 == 0))
				{
					if (kind == 6)
					{
						moveDir = randomRange(3, 4);
					}
					else if (kind == 5)
					{
						moveDir = randomRange(1, 2);
					}
					else
					{
						moveDir = randomRange(1, 4);
					}
					canWander = false;
				}
				if (!canWander)
				{
					if (wanderTicks-- > 0)
					{
						idleMode = 0;
					}
					else
					{
						idleMode = 1;
						canWander = true;
						wanderTicks = 20;
					}
				}
			}
			if ((kind == 3) || (kind == 4))
			{
				handlePlayerContact();
			}
			// When blocked or at the map edge, patrollers reverse by toggling flipFlag; other
			// kinds take a random heading. Each kind then pauses.
			if (resolveObstacle(true) || clampToEdge())
			{
				if (kind == 6)
				{
					flipFlag = !flipFlag;
					if (flipFlag)
					{
						horizDir = DIR_RIGHT;
					}
					else
					{
						horizDir = DIR_LEFT;
					}
				}
				else if (kind == 5)
				{
					flipFlag = !flipFlag;
					if (flipFlag)
					{
						vertDir = DIR_UP;
					}
					else
					{
						vertDir = DIR_DOWN;
					}
				}
				else
				{
					moveDir = randomRange(1, 4);
				}
				canWander = false;
			}
			if ((kind == 2) || (kind == 6) || (kind == 5))
			{
				seekPlayer();
			}
			if ((offsetX != 0) || (offsetY != 0))
			{
				this.posX += offsetX;
				this.posY += offsetY;
				offsetX = 0;
				offsetY = 0;
			}
		}
		// Kinds 4 and 7 always show frame 0, overriding any frame chosen above.
		if ((kind == 4)
				|| (kind == 7))
		{
			animFrame = 0;
		}
		// Same loop countdown as in updateMovement. Here the frame always switches to birthday
		// when it runs out.
		if (aniWaiting && animator.isLastFrame(animFrame))
		{
			effectDelay--;
			if (effectDelay <= 0)
			{
				if (controller.timed)
				{
					controller.timeCounter++;
				}
				animFrame = birthday;
				GameState.getInstance().canSave = false;
				aniWaiting = false;
				effectDelay = 0;
			}
		}
		if (animator != null)
		{
			// While paused the animator is not advanced, so the frame stays where it was.
			if (GameState.getInstance().isPaused)
				return;
			animator.nextFrame(animFrame);
		}
	}

	/**
	 * Starts an action animation that updateMovement and updateBehavior wait on. The animation
	 * restarts at frame 0, delay is the number of full loops before the wait ends, and canSave
	 * stays true until then. An id of -1 is only recorded.
	 */
	public void playAnimation(int eventState, int delay)
	{
		InputHandler.getInstance().debugPrintln("aniId="+eventState);
		this.eventState = eventState;
		if (eventState != -1)
		{
			effectDelay = delay;
			aniWaiting = true;
			animator.setFrame(eventState, 0);
			GameState.getInstance().canSave = true;
		}
	}

	/**
	 * State 2 has two phases. In the moving phase, set by startPush, the sprite walks away from
	 * the hero along x until the gap reaches |distBegin|, then along y until it reaches
	 * |distanceToAnimEnd|, then faces eventY. In the correcting phase it walks back 2 pixels per
	 * frame, x first, then hides itself on the hero's position.
	 */
	private void updateFollow()
	{
		if (moving)
		{
			// Example: startPush(-32, 16, 2) moves left by moveSpeed each frame until the gap is
			// 32, then down until it is 16, then faces direction 2.
			if (Math.abs(stage.hero.posX - this.posX) < Math.abs(distBegin))
			{
				moveMode = 1;
				if (distBegin < 0)
				{
					setDirection(DIR_LEFT);
					this.posX -= LevelConfig.moveSpeed;
				}
				else
				{
					setDirection(DIR_RIGHT);
					this.posX += LevelConfig.moveSpeed;
				}
			}
			else if (Math.abs(stage.hero.posY - this.posY) < Math.abs(distanceToAnimEnd))
			{
				if (distanceToAnimEnd < 0)
				{
					moveMode = 1;
					setDirection(DIR_UP);
					this.posY -= LevelConfig.moveSpeed;
				}
				else
				{
					moveMode = 1;
					setDirection(DIR_DOWN);
					this.posY += LevelConfig.moveSpeed;
				}
			}
			else
			{
				moveMode = 0;
				setDirection(eventY);
				moving = false;
			}
		}
		else if (correcting)
		{
			if (Math.abs(stage.hero.posX - this.posX) > 0)
			{
				moveMode = 1;
				if (stage.hero.posX > this.posX)
				{
					setDirection(DIR_RIGHT);
					this.posX += 2;
				}
				else
				{
					setDirection(DIR_LEFT);
					this.posX -= 2;
				}
			}
			else if (Math.abs(stage.hero.posY - this.posY) > 0)
			{
				if (stage.hero.posY > this.posY)
				{
					moveMode = 1;
					setDirection(DIR_DOWN);
					this.posY += 2;
				}
				else
				{
					moveMode = 1;
					setDirection(DIR_UP);
					this.posY -= 2;
				}
			}
			else
			{
				correcting = false;
				moveMode = 0;
				visible = false;
				distBegin = 0;
				distanceToAnimEnd = 0;
				eventY = 0;
				this.posX = stage.hero.posX;
				this.posY = stage.hero.posY;
			}
		}

		if (moveMode == 1)
		{
			switch (direction)
			{
				case DIR_UP:
					animFrame = 5;
					break;
				case DIR_DOWN:
					animFrame = 4;
					break;
				case DIR_LEFT:
					animFrame = 6;
					break;
				case DIR_RIGHT:
					animFrame = 7;
					break;
			}
		}
		else if (moveMode == 0)
		{
			switch (direction)
			{
				case DIR_UP:
					animFrame = 1;
					break;
				case DIR_DOWN:
					animFrame = 0;
					break;
				case DIR_LEFT:
					animFrame = 2;
					break;
				case DIR_RIGHT:
					animFrame = 3;
					break;
			}
		}

		if (animator != null)
		{
			animator.nextFrame(animFrame);
		}
	}

	/**
	 * Places the sprite on the stage hero and starts the moving phase of updateFollow. The sign of
	 * each distance sets the direction of travel on its axis.
	 */
	public void startPush(int beginX, int distanceToAnimEnd, int eventY)
	{
		moving = true;
		this.posX = stage.hero.posX;
		this.posY = stage.hero.posY;
		this.distBegin = beginX;
		this.distanceToAnimEnd = distanceToAnimEnd;
		this.eventY = eventY;
	}

	/**
	 * Turns on the walk back to the hero in updateFollow. That phase clears itself when it reaches
	 * the hero.
	 */
	public void setFollowing(boolean following)
	{
		correcting = following;
	}

	/**
	 * fillX holds each leg's heading and fillY the coordinate that ends the leg, so both need the
	 * same length. curMove is not reset here; it relies on the previous path having finished at 0.
	 */
	public void setPath(int[] fillX, int[] fillY, int amount, boolean isPath, boolean animateMoving)
	{
		this.fillX = fillX;
		this.fillY = fillY;
		this.moveAmount = amount;
		this.animateMoving = animateMoving;
		GameState.getInstance().inSave = isPath;
		moveKind = 1;
	}

	/**
	 * runCommand case 2 walks to (targetX, targetY) at moveStep per frame and then turns to
	 * direction.
	 */
	public void setMoveTo(int targetX, int targetY, int direction, int moveStep, boolean isMoving, boolean animateMoving)
	{
		GameState.getInstance().inSave = isMoving;
		this.targetX = targetX;
		this.targetY = targetY;
		this.targetDir = direction;
		this.moveAmount = moveStep;
		this.animateMoving = animateMoving;
		moveKind = 2;
	}

	/**
	 * Moves immediately, with no collision checks; runCommand case 3 uses it.
	 */
	public void stepInDirection()
	{
		switch (stepDir)
		{
			case DIR_UP:
				this.posY -= moveAmount;
				break;
			case DIR_DOWN:
				this.posY += moveAmount;
				break;
			case DIR_LEFT:
				this.posX -= moveAmount;
				break;
			case DIR_RIGHT:
				this.posX += moveAmount;
				break;
		}
	}

	/**
	 * Stages the same step as a pending offset; updateMovement applies it later in the frame.
	 */
	public void setStepVelocity()
	{
		switch (stepDir)
		{
			case DIR_UP:
				offsetY = -moveAmount;
				break;
			case DIR_DOWN:
				offsetY = moveAmount;
				break;
			case DIR_LEFT:
				offsetX = -moveAmount;
				break;
			case DIR_RIGHT:
				offsetX = moveAmount;
				break;
		}
	}

	/**
	 * attrIdDef is the heading the sprite shows while stepDir is the way it actually travels, so
	 * the two can differ. turns is the total distance and moveAmount the distance per frame.
	 */
	public void setMoveBy(int attrIdDef, int turns, int moveAmount, int stepDir, boolean aniLand, boolean isPath, boolean animateMoving)
	{
		GameState.getInstance().inSave = isPath;
		this.attrIdDef = attrIdDef;
		this.turns = turns;
		this.moveAmount = moveAmount;
		this.stepDir = (byte)stepDir;
		this.aniLand = aniLand;
		this.animateMoving = animateMoving;
		moveKind = 3;
	}

	/**
	 * Scripted moves for state 3, picked by moveKind. Each finishing branch returns the sprite to
	 * state 1 and advances a timed script. Kind 2 sprites resume wandering (idleMode 1); other
	 * kinds stand.
	 */
	public void runCommand(int command)
	{
		if (this == null)
			return;
		switch (command)
		{
			case 1:
				setDirection(fillX[curMove]);
				switch (direction)
				{
					case DIR_UP:
						if (this.posY > fillY[curMove])
						{
							moveMode = 1;
							this.posY -= moveAmount;
						}
						else
						{
							this.posY = fillY[curMove];
							curMove++;
						}
						break;
					case DIR_DOWN:
						if (this.posY < fillY[curMove])
						{
							moveMode = 1;
							this.posY += moveAmount;
						}
						else
						{
							this.posY = fillY[curMove];
							curMove++;
						}
						break;
					case DIR_LEFT:
						if (this.posX > fillY[curMove])
						{
							moveMode = 1;
							this.posX -= moveAmount;
						}
						else
						{
							this.posX = fillY[curMove];
							curMove++;
						}
						break;
					case DIR_RIGHT:
						if (this.posX < fillY[curMove])
						{
							moveMode = 1;
							this.posX += moveAmount;
						}
						else
						{
							this.posX = fillY[curMove];
							curMove++;
						}
						break;
				}
				if (curMove > fillX.length - 1)
				{
					moveMode = 0;
					if (controller.timed)
					{
						controller.timeCounter++;
					}
					state = 1;
					targeted = false;
					if (kind == 2)
					{
						idleMode = 1;
					}
					else
					{
						idleMode = 0;
						// A finished path leaves non-kind-2 sprites facing the heading of its
						// final leg.
						setDirection(fillX[curMove - 1]);
					}
					curMove = 0;
					GameState.getInstance().isFollowing = false;
					GameState.getInstance().inSave = false;
				}
				break;
			case 2:
				if ((this.posX == targetX) && (this.posY == targetY))
				{
					moveMode = 0;
					setDirection(targetDir);
					if (controller.timed)
					{
						controller.timeCounter++;
					}
					state = 1;
					targeted = false;
					if (kind == 2)
					{
						idleMode = 1;
					}
					else
					{
						idleMode = 0;
					}
					curMove = 0;
					GameState.getInstance().isAuto = false;
					GameState.getInstance().inSave = false;
				}
				else
				{
					// Each axis step snaps to the target, so it cannot overshoot, and x is closed
					// before y. Example: (0,0) to (10,4) with step 4 goes to (4,0), then (8,0),
					// then x snaps to 10 and y steps to 4 in the same call; the next call
					// finishes.
					if (this.posX < targetX)
					{
						moveMode = 1;
						setDirection(DIR_RIGHT);
						this.posX += moveAmount;
						if (this.posX >= targetX)
						{
							this.posX = targetX;
						}
					}
					if ((this.posX == targetX) && (this.posY < targetY))
					{
						moveMode = 1;
						setDirection(DIR_DOWN);
						this.posY += moveAmount;
						if (this.posY >= targetY)
						{
							this.posY = targetY;
						}
					}
					if (this.posX > targetX)
					{
						moveMode = 1;
						setDirection(DIR_LEFT);
						this.posX -= moveAmount;
						if (this.posX <= targetX)
						{
							this.posX = targetX;
						}
					}
					if ((this.posX == targetX) && (this.posY > targetY))
					{
						moveMode = 1;
						setDirection(DIR_UP);
						this.posY -= moveAmount;
						if (this.posY <= targetY)
						{
							this.posY = targetY;
						}
					}
				}
				break;
			case 3:
				// On finishing, every attributeValues entry drops by one. Each entry that reaches
				// 0 advances a timed script and clears isLocked and inSave. When the last entry
				// reaches 0, the array is dropped.
				if (progress >= turns)
				{
					progress = 0;
					turns = 0;
					moveAmount = 0;
					if (GameState.getInstance().attributeValues != null)
					{
						int maxLength = GameState.getInstance().attributeValues.length;
						for (int i = 0; i < maxLength; i++)
						{
							GameState.getInstance().attributeValues[i]--;
							if (GameState.getInstance().attributeValues[i] == 0)
							{
								if (controller.timed)
								{
									controller.timeCounter++;
								}
								if (i == maxLength - 1)
								{
									GameState.getInstance().attributeValues = null;
								}
								GameState.getInstance().isLocked = false;
								GameState.getInstance().inSave = false;
							}
						}
					}
					if (kind == 2)
					{
						idleMode = 1;
					}
					else
					{
						idleMode = 0;
					}
					state = 1;
				}
				else
				{
					// Moves immediately by moveAmount each call, with no collision checks, until
					// progress reaches turns.
					setDirection(attrIdDef);
					moveMode = 1;
					stepInDirection();
					progress += moveAmount;
				}
				break;
		}
		refreshAnim(command);
	}

	/**
	 * The remaining fields hold the sprite's per-instance state. The block from stats to link and
	 * the stat fields further down are not read by this class.
	 */
	public int[] stats;
	public boolean interact;
	public boolean connected;
	public int link = -1;
	private int runBonus;
	private int moveDistance;
	private int lookAhead;
	/**
	 * Used only when usesAnimation is true.
	 */
	public AnimPlayer animator;
	public Image image;
	public Image overlayImage;
	/**
	 * Frame index: 0 to 3 stand facing down, up, left, right; 4 to 7 walk the same way; 8 and up
	 * are action frames.
	 */
	public int animFrame;
	/**
	 * Selects the update path; see update.
	 */
	public int state;
	/**
	 * 0 stands, 1 walks.
	 */
	public int moveMode;
	public int kind;
	public byte role;
	public boolean blocksOthers;
	/**
	 * offsetX/offsetY hold the move staged for this frame; the collision checks may change them
	 * before it is added to posX/posY.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * posX/posY are the world position of the sprite's bottom-centre anchor.
	 */
	public int posX;
	public int posY;
	public boolean visible;
	public boolean enabled;
	public ActionState stage;
	public Box hitBox;
	/**
	 * Sight area relative to posX/posY; handlePlayerContact uses it to spot the stage hero.
	 */
	public Box sightBox;
	public boolean showDebug;
	public boolean canWander = true;
	public boolean targeted;
	public boolean usesAnimation;
	public boolean needsSync;
	public boolean pendingHide;
	/**
	 * The moveMode that wandering kinds adopt: 0 pauses, 1 walks.
	 */
	public int idleMode = 1;
	public int idleAnim;
	public String caption;
	public String tooltip;
	public String label;
	public String animFile;
	public String iconPath = null;
	public int requiredExp;
	public int hp;
	public int baseMaxHp;
	public int mp;
	public int baseMaxMp;
	public int baseAttack;
	public int baseDefense;
	public int baseDodge;
	public int baseCrit;
	public int score;
	public int weight;
	public int priority;
	public int direction;
	/**
	 * Starts at -1 until setDirection is first called.
	 */
	private int defDirection = -1;
	public int index;
	public int id;
	public CardData[] effects = null;
	public boolean usesStaticImage;
	public boolean blinking;
	public boolean aniWaiting;
	public boolean mirrored;
	public int spare;
	/**
	 * wanderTicks is the countdown for a wander pause. When a target's script starts it drops to
	 * 0, which makes seekPlayer retreat on the next touch.
	 */
	public int wanderTicks = 10;
	public String imageFile;
	/**
	 * Evaluated as each Sprite is constructed, so GameState must already exist. All sprites share
	 * this ScriptRunner.
	 */
	public ScriptRunner controller = GameState.getInstance().progress;
	/**
	 * Last event id this sprite started; -1 means the next event may start.
	 */
	private int lastEvent = -1;
	private AnimPlayer effect;
	private int effectFrame;
	private int effectX;
	private int effectY;
	/**
	 * Loop count for the overlay effect, also reused by playAnimation.
	 */
	private int effectDelay;
	public boolean hasEffect;
	public boolean touched;
	public int birthday;
	/**
	 * Reused by resolveObstacle to avoid allocating a box every frame.
	 */
	Box queryBox;
	/**
	 * cooldown and seekReady rate-limit seekPlayer's reactions.
	 */
	private int cooldown = 0;
	private boolean seekReady = true;
	// scripted movement: 1 follows a path, 2 walks to a target, 3 steps a fixed distance
	byte command;
	/**
	 * Distance covered so far in a command 3 step.
	 */
	int progress;
	Random random;
	/**
	 * Alternates a patroller's direction each time it is blocked.
	 */
	boolean flipFlag;
	/**
	 * Headings: moveDir for kinds 2 to 4, horizDir for kind 6, vertDir for kind 5.
	 */
	int moveDir = 1;
	int horizDir = 3;
	int vertDir = 1;
	int eventState;
	int targetX;
	int targetY;
	int targetDir;
	/**
	 * distBegin, distanceToAnimEnd and eventY are the startPush parameters for updateFollow.
	 */
	int distBegin;
	int distanceToAnimEnd;
	int eventY;
	boolean moving;
	boolean correcting;
	int[] fillX;
	int[] fillY;
	int moveAmount;
	boolean animateMoving;
	int attrIdDef;
	int turns;
	byte stepDir;
	boolean aniLand;
	/**
	 * Heading codes used by direction, moveDir, stepDir and fillX.
	 */
	private final byte DIR_UP = 1;
	private final byte DIR_DOWN = 2;
	private final byte DIR_LEFT = 3;
	private final byte DIR_RIGHT = 4;
	/**
	 * Set by the setPath/setMoveTo/setMoveBy family and passed to runCommand in state 3.
	 */
	int moveKind;
	/**
	 * Index of the current path leg.
	 */
	int curMove;
	public int level;
	public int exp;
	public int counter;
	public boolean dead;
	public boolean locked;
	public int[] slots;
}
