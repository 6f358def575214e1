/**
 * Shows a run of game texts, from a start index up to a max index, either as a speech bubble that
 * follows an Actor or, when no Actor is given, as a banner box that slides in and out. init sets
 * the mode and timing; after that, update advances pages and text indexes each tick and draw
 * renders the current page, and both do nothing until init has run. A banner box may own a child
 * box: lines whose '#' header has a second character other than '0' go to the child, and the two
 * boxes pass the turn between them through their idle flags. Pages advance after duration ticks,
 * or on a key press when duration is 0.
 */
final class Dialogue
{

	/**
	 * A dur of zero or less makes a banner wait for key presses; a speech bubble gets 30 ticks per
	 * line instead.
	 */
	final void init(Actor unit, FrameLoader loader, boolean isNumeric, int start, int max, int dur)
	{
		reset();
		child = null;
		this.unit = unit;
		this.loader = loader;
		this.isNumeric = isNumeric;
		lineIndex = start;
		startIndex = start;
		maxIndex = max;
		if(dur <= 0)
		{
			duration = 0;
		} else
		{
			duration = dur;
		}
		frameCounter = 0;
		frameIndex = 0;
		active = true;
		idle = true;
		if(this.unit != null)
		{
			wrappedLines = this.loader.wrapText(getText(), 88, 0);
			if(duration == 0)
			{
				duration = 30;
			}
			slideOffset = 0;
			sprite = new Sprite(Game.spriteSheets[6], 0, 0);
			// Animation 13 plays first, and draw shows no text until it finishes and switches to
			// 14.
			sprite.setAnimation( 13, 1);
		} else
		{
			wrapWidth = Game.layoutValue(15, 5, 5);
			// -50 is the hidden position, and update raises it by 8 per tick until it reaches 0.
			slideOffset = -50;
			drawDelta = 0;
			hasPending = false;
			bannerSprite = null;
			// Created before getText runs, because getText sets this sprite's animation for '#'
			// texts.
			bannerSprite = Game.createBannerSprite( 15, 3);
			wrappedLines = this.loader.wrapText(getText(), wrapWidth, 0);
			mainSprite = null;
			mainSprite = Game.createMainSprite(15, 0, false);
			mainSprite.setPosition(mainSprite.posX, mainSprite.posY + drawDelta);
			idle = true;
			// Only manual banners report start and end to the listener; update makes the matching
			// onDialogueEnd call under the same test.
			if(duration == 0 && Game.dialogueListener != null)
			{
				Game.dialogueListener.onDialogueStart();
			}
			if(duration > 0)
			{
				// A banner shows two lines per page, so the time is split per page: 5 lines with
				// dur 90 give (5-1)/2+1 = 3 pages of 30 ticks each.
				short lineCount = wrappedLines[0] > 0 ? wrappedLines[0] : 1;
				duration /= (lineCount - 1) / 2 + 1;
			}
		}
		initialized = true;
		// The static flag makes update swallow the next key press instead of advancing.
		if(KeypadCheatController.touchState == 2 || KeypadCheatController.touchState == 0)
		{
			waitingForInput = true;
		}
		Game.inputHandler.reset();
	}

	/**
	 * With initialized false, draw and update return at once until init runs again.
	 */
	final void reset()
	{
		unit = null;
		loader = null;
		wrappedLines = null;
		initialized = false;
		waitingForInput = false;
	}

	/**
	 * Also clears the static banner sprites that all boxes share; a banner-mode init creates new
	 * ones.
	 */
	final void releaseSprites()
	{
		sprite = null;
		mainSprite = null;
		bannerSprite = null;
	}

	/**
	 * Builds the shown text for startIndex. On '#' texts it also sets drawDelta and the banner
	 * animation, and it does this on every call, draw included.
	 */
	private String getText()
	{
		if ( isNumeric )
			return Game.getNumericText( startIndex );
		
		String text = Game.texts[ startIndex ];
		
		//substitute the ### placeholder with the progress counters
		if ( Game.progressTotal > 0 && Game.progressCount > 0 && text.indexOf("###") >= 0 ){
			int index = text.indexOf("###");			
			text = new StringBuffer().append(text.substring(0, index)).append( Game.progressCount).
							append("/").append(Game.progressTotal).append( text.substring(index + "###".length(), text.length())).toString();
		}
		// A '#' text must be at least three characters long. Its third character picks the banner
		// animation, and update compares it between lines to choose a slide-out jump.
		if ( text.startsWith("#")){
			if ( text.charAt(1) != '0')
				;
			drawDelta = 0;
			switch ( text.charAt(2)){
			default:
				break;
			case '0':
				bannerSprite.setAnimation( 4, -1);
				break;
			case '1':
				bannerSprite.setAnimation( 2, -1);
				break;
			case '2':
				bannerSprite.setAnimation( 2, -1);
				break;
			case '3':
				bannerSprite.setAnimation( 5, -1);
				break;
			case '4':
				bannerSprite.setAnimation( 0, -1);
				break;
			case '5':
				bannerSprite.setAnimation( 15, -1);
				break;
			case '6':
				bannerSprite.setAnimation( 16, -1);
				break;
			}
			return text.substring(3);
		} else
			return text;
	}

	final boolean isManual()
	{
		if(duration <= 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * True for the box that Game.activeDialogue holds as its child.
	 */
	private boolean isActiveChild()
	{
		if(this == Game.activeDialogue.child)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Starts the slide-out; once the box is hidden, update restarts it at index i instead of
	 * ending it.
	 */
	private void queueJump(int i)
	{		
		active = false;
		hasPending = true;
		pendingIndex = i;
	}

	/**
	 * Slide-out with no jump pending, so update ends the box once it is hidden.
	 */
	private void deactivate()
	{
		active = false;
		hasPending = false;
	}

	final void draw()
	{
		if(!initialized)
		{
			return;
		}
		// The child is drawn first, so this box is painted over it.
		if(child != null)
		{
			child.draw();
		}
		if(unit != null)
		{
			int posX = unit.screenX;
			// The flip bit is set only for actors left of x 400, and the text offset below follows
			// the same test.
			if(unit.screenX < 400)
			{
				posX = unit.screenX;
				sprite.flags |= 1;
			} else
			{
				sprite.flags &= ~1;
			}
			int posY = Game.toScreenY(unit.bounds[1]) - 7;
				
			if(active && sprite.animationIndex == 13)
			{
				sprite.update(Game.frameDelta);
				if(sprite.isFinished())
				{
					sprite.setAnimation( 14);
				}
				sprite.setPosition(posX, posY);
				sprite.draw();
				return;
			}
			// A bubble that update has ended is cleared here, so later draws return early.
			if(!active)
			{
				reset();
				return;
			}
			sprite.setPosition(posX, posY);
			sprite.draw();
			// Rewrapped each frame from the same prefixed string that is drawn, so the line breaks
			// match what is shown.
			wrappedLines = loader.wrapText((new StringBuffer()).append("\\1").append(getText())
					.toString(), 100, 0);
			if(unit.screenX >= 400)
			{
				loader.drawWrapped(Game.currentGraphics, (new StringBuffer()).append("\\1").append(getText())
					.toString(), wrappedLines, posX + offsetX, posY + offsetY, frameIndex, 1, 36);
				return;
			}
			loader.drawWrapped(Game.currentGraphics, (new StringBuffer()).append("\\1").append(getText())
					.toString(), wrappedLines, posX + 10, posY + offsetY, frameIndex, 1, 36);
			return;
		}
		if(Game.isMenuVisible() && Game.menuState == 12)
		{
			return;
		}
		bannerSprite.setPosition(bannerSprite.posX, (drawDelta == 0 ? slideOffset : -slideOffset) + drawDelta + Game.layoutValue( 15 , 3, 3));
		// Once the opening animation has finished, a static frame is drawn in its place.
		if(!mainSprite.isFinished())
		{
			mainSprite.draw();
		} else
		{
			Game.drawFrame( 15, 1, 0, drawDelta);
		}
		if(!idle)
		{
			bannerSprite.setFrame( 0);
		}
		
		bannerSprite.draw();
		// The text stays hidden until the slide-in reaches 0.
		if(slideOffset < 0)
		{
			return;
		}
		Game.drawText((new StringBuffer()).append("\\0").append(getText())
				.toString(), 15, 5, 0, drawDelta, frameIndex, 2);
		// The key prompt appears only on manual boxes that hold the turn.
		if(duration <= 0 && idle)
		{
			Game.drawFrame( 15, 2, 0, drawDelta);
		}
		if(!idle)
		{
			Game.drawFrameRegion( 15, 4, 0, drawDelta, -1, -1);
			return;
		}
	}

	final void update()
	{
		if(!initialized)
		{
			return;
		}
		if(active && isManual())
		{
			Game.dialogueAwaitingKey = true;
		} else
		{
			Game.dialogueAwaitingKey = false;
		}
		// The child updates before this box, so a hand-back it makes takes effect in the same
		// tick.
		if(child != null)
		{
			child.update();
		}
		// While active, a box without the turn stays frozen; it takes the turn back if its child
		// also lacks it. An inactive box carries on, so its slide-out still runs.
		if(!idle && !hasPending)
		{
			if(child != null && !child.idle)
			{
				idle = true;
			} else
			if(active)
			{
				return;
			}
		}
		if(unit != null)
		{
			// Bubble mode moves one wrapped line per step, each held for duration ticks. After the
			// last line of the last text, active goes false and draw resets the box.
			frameCounter++;
			if(frameCounter > duration)
			{
				frameCounter = duration;
			}
			if(frameCounter == duration)
			{
				wrappedLines = loader.wrapText(getText(), 88, 0);
				if(frameIndex + 1 < wrappedLines[0])
				{
					frameIndex++;
					frameCounter = 0;
					return;
				}
				if(startIndex < maxIndex)
				{
					startIndex++;
					frameIndex = 0;
					frameCounter = 0;
					wrappedLines = loader.wrapText(getText(), 88, 0);
					return;
				}
				active = false;
				return;
			}
		} else
		{
			Game.updateLayout( 15);
			if(!mainSprite.isFinished())
			{
				mainSprite.update(Game.frameDelta);
			}
			bannerSprite.update(Game.frameDelta);
			// slide the banner in
			if(active && slideOffset < 0)
			{
				// From -50 the slide-in takes 7 ticks: -42, -34, -26, -18, -10, -2, and then 6,
				// which is clamped to 0.
				slideOffset += 8;
				if(slideOffset >= 0)
				{
					slideOffset = 0;
				}
				return;
			}
			if(!active)
			{
				// slide the banner out, then either jump to the pending line or finish
				if(slideOffset > -50)
				{
					// From 0 the box is hidden after 7 ticks, at -56.
					slideOffset -= 8;
					return;
				}
				if(hasPending)
				{
					// The jump target reappears at once at 0, without sliding in.
					slideOffset = 0;
					active = true;
					hasPending = false;
					startIndex = pendingIndex;
					frameIndex = 0;
					frameCounter = 0;
				} else
				if(!isActiveChild())
				{
					// Only a box that is not the active child ends itself, and it clears its child
					// as well.
					reset();
					if(child != null)
					{
						child.reset();
					}
					child = null;
					if(duration == 0 && Game.dialogueListener != null)
					{
						Game.dialogueListener.onDialogueEnd();
					}
				}
				return;
			}
			frameCounter++;
			// The clamp keeps the equality test below true once the counter has reached duration.
			if(frameCounter > duration)
			{
				frameCounter = duration;
			}
			if(duration > 0 && frameCounter == duration || duration <= 0 && Game.isKeyPressed(16416))
			{
				// The first press after init or a hand-back is swallowed, because waitingForInput
				// is shared by both boxes.
				if(Game.isKeyPressed(16416) && waitingForInput)
				{
					waitingForInput = false;
					return;
				}
				wrappedLines = loader.wrapText(getText(), wrapWidth, 0);
				Game.playSound(8);
				// wrappedLines[0] is the wrapped line count; two lines are shown per step.
				if(frameIndex + 2 < wrappedLines[0])
				{
					frameIndex += 2;
					frameCounter = 0;
					return;
				}
				// lineIndex is the last index handed to either box and is kept at or above
				// startIndex, so the two boxes walk one sequence up to maxIndex.
				if(startIndex < maxIndex && lineIndex < maxIndex)
				{
					if(lineIndex < startIndex)
					{
						lineIndex = startIndex;
					}
					lineIndex++;
					if(isActiveChild())
					{
						// The next line still belongs to the child, so the child keeps it.
						if(Game.texts[lineIndex].startsWith("#") && Game.texts[lineIndex].charAt(1) != '0')
						{
							startIndex++;
							frameIndex = 0;
							frameCounter = 0;
							wrappedLines = loader.wrapText(getText(), wrapWidth, 0);
							return;
						}
						// Otherwise the turn goes back to the top box. That box jumps with a slide
						// when the third header character changes, and swaps the page directly
						// when it matches.
						idle = false;
						Game.activeDialogue.idle = true;
						if(Game.texts[lineIndex].charAt(2) != Game.texts[Game.activeDialogue.startIndex].charAt(2))
						{
							Game.activeDialogue.queueJump(lineIndex);
							return;
						} else
						{
							// The first box starts the line at its first page and does not take this
							// same press again when it updates after this child.
							Game.activeDialogue.startIndex = lineIndex;
							Game.activeDialogue.frameIndex = 0;
							Game.activeDialogue.frameCounter = 0;
							waitingForInput = duration <= 0;
							return;
						}
					}
					
					if(Game.texts[lineIndex].startsWith("#"))
					{
						if(Game.texts[lineIndex].charAt(1) != '0')
						{
							// The first child line creates the child, and that also replaces the
							// shared static banner sprites.
							if(child == null)
							{
								child = new Dialogue();
								child.init(null, loader, isNumeric, lineIndex, maxIndex, duration);
							} else
							{
								// Gives the child the turn; a style change makes the child slide
								// out and come back at this line.
								child.idle = true;
								if(Game.texts[lineIndex].charAt(2) != Game.texts[lineIndex - 1].charAt(2))
								{
									child.queueJump(lineIndex);
									return;
								}
								child.startIndex = lineIndex;
								child.frameIndex = 0;
								child.frameCounter = 0;
							}
							idle = false;
							return;
						}
						// A '0' header hands the turn back to this box.
						if(child != null)
						{
							idle = true;
							child.idle = false;
						}
						if(Game.texts[lineIndex].charAt(2) != Game.texts[lineIndex - 1].charAt(2))
						{
							idle = true;
							queueJump(lineIndex);
							return;
						}
					}
					// Plain text, or a header of the same style, just moves to the next index.
					startIndex++;
					frameIndex = 0;
					frameCounter = 0;
					wrappedLines = loader.wrapText(getText(), wrapWidth, 0);
					return;
				}
				// At the end of the text, an active child ends both boxes, while the top box ends
				// itself and its child; each box then slides out.
				if(isActiveChild())
				{
					deactivate();
					Game.activeDialogue.deactivate();
				} else
				{
					deactivate();
					if(child != null)
					{
						child.deactivate();
					}
				}
				Game.dialogueAwaitingKey = false;
			}
		}
		return;
	}

	/**
	 * Text offset used for bubbles on actors at x 400 or beyond.
	 */
	static final int offsetX;
	static final int offsetY;
	private Actor unit;
	private FrameLoader loader;
	private Dialogue child;
	/**
	 * Ticks per page; a value of 0 or less means pages advance on key presses.
	 */
	int duration;
	private int frameCounter;
	/**
	 * Index of the first wrapped line on screen; it steps by 1 for bubbles and by 2 for banners.
	 */
	private int frameIndex;
	
	boolean active;
	/**
	 * 0 when the box is fully shown, -50 or less when it is hidden.
	 */
	private int slideOffset;
	/**
	 * Last text index to show, inclusive.
	 */
	private int maxIndex;
	private int lineIndex;
	private int startIndex;
	
	private boolean isNumeric;
	private short wrappedLines[];
	boolean initialized;
	private int drawDelta;
	/**
	 * True on the box that holds the turn; a box without the turn neither advances nor shows the
	 * key prompt.
	 */
	private boolean idle;
	private boolean hasPending;
	private int pendingIndex;
	
	private int wrapWidth;
	Sprite sprite;
	/**
	 * Static, so every banner box shares it.
	 */
	static Sprite mainSprite;
	static Sprite bannerSprite;
	static boolean waitingForInput;

	static 
	{
		offsetX = -100;
		offsetY = -25;
		mainSprite = null;
		bannerSprite = null;
		waitingForInput = false;
	}
	
	Dialogue()
	{
		unit = null;
		loader = null;
		child = null;
		duration = 0;
		frameCounter = 0;
		frameIndex = 0;
		active = false;
		slideOffset = 0;
		isNumeric = false;
		wrappedLines = null;
		initialized = false;
		idle = true;
		sprite = null;
	}
}
