/*
 * A reusable effect that either floats a number or text above a target in owner.sprites, or plays
 * a one-shot animation from the owner's IdSet. showNumber, showText or startAnimation sets state
 * to 1 or 2; update advances it once per tick and sets state back to 0 when it ends, and draw
 * renders the current state relative to the camera position cx, cy.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	private GameLevel owner;

    /**
     * 0 inactive, 1 floating number or text, 2 animation playing.
     */
    public byte state ;

    private byte totalLife;

    private int value;

    private int digitCount;

    public int type;

    
    public int posX;
    public int posY;
	/**
	 * Ticks left of totalLife; the number's rise depends on how many have elapsed.
	 */
	private byte remaining;

	public byte slideSpeed;
	
    private short targetIndex;

	public static byte KIND_NUMBER = 0;
	
	public static byte KIND_NUMBER_ALT = 1;
	
	public static byte KIND_TEXT = 2;
	
	private IdSet animations;
	private int anim ;

	private int sequence ;
	
	private short animTick ;
	
	private int animLength ;

	public short animFrame;

	// Per-update drift of a one-shot animation; zero keeps it in place.
	public int speedX;

	public int speedY;

	public String text;
	
	public short duration = 0;
	
	public short number = 0;
	
	public boolean isNumber = false;
	
	public int action;
	
	public Sprite(String s) {
        text = s;
        duration = 15;
    }
	
	public Sprite(String s, int i) {
        text = s;
        duration = (short)i;
    }
	
	public Sprite(short s) {
        number = s;
        isNumber = true;
    }
	
	
	/**
	 * action stays -1 until startAnimation() sets it to the action it plays.
	 */
	public Sprite(GameLevel owner ) {
		this.owner = owner;
		state = 0;
		animations = this.owner.idSet;
		action = -1;
	}
	
	public final void showNumber(int targetIndex, int value, int kind) {
        state = 1;
        this.targetIndex = (short) targetIndex;
        type = kind;
        posY = 0;
        
        if (type == KIND_NUMBER || type == KIND_NUMBER_ALT) {
            this.value = value;
            totalLife = 6;
            digitCount = 1;
            // Counts decimal digits, e.g. 345 gives 3; zero and negative values count as one
            // digit.
            while (value / 10 > 0) {
                value /= 10;
                digitCount++;
            }
        } else {
            totalLife = 6;
        }
        remaining = totalLife;
    }
	
	public final void showText(int targetIndex, String text, int kind) {
		state = 1;
        this.targetIndex = (short) targetIndex;
        type = kind;
        posY = 10;
        
        if (type == KIND_TEXT) {
        	// Text is placed in world coordinates 24 pixels above the target, while numbers keep
        	// posY as an offset from the target, which draw reads each frame.
        	posX = owner.sprites[targetIndex].x;
        	posY = owner.sprites[targetIndex].y - 24;
        	this.text = text;
        	totalLife = 14;
        	digitCount = 1;
        } else {
            totalLife = 6;
        }
        remaining = totalLife;
    }
	
	public final void startAnimation(short animType, int actionId, int x, int y) {
        state = 2;
        type = animType;
        targetIndex = -1;
        anim = animations.findAnimation(animType);

        sequence = animations.getSequence(anim, actionId);
        animLength = animations.getSequenceLength(anim, sequence);
        animTick = 0;
        animFrame = 0;
        posX = x;
        posY = y;
        speedX = 0;
        speedY = 0;
        action = actionId;

    }
	
	public final void update() {
        if (state == 1) {
            if (remaining == 0) {
                state = 0;
            } else {
            	if (type == KIND_TEXT) {
            		posY -= 3;
            	} else {
            		// Numbers rise by 16, 8, 4, 2 and 1 pixels over the first five ticks, 31 in
            		// all, and hold on the sixth; text rises 3 per tick.
            		posY -= 16 >> (totalLife - remaining);
            	}
                remaining--;
            }
        } else if (state == 2) {
            posX += speedX;
            posY += speedY;
            animTick++;
            animFrame = animations.getFrameAt(anim, sequence, animTick);
            // The animation stops once its frame reaches the last index of the sequence, resetting
            // to state 0.
            if (animFrame >= (animLength - 1)) {
                animTick = 0;
                animFrame = 0;
                state = 0;
            }
        }
    }
	
	public final void draw(Graphics g, int cx, int cy) {
        if (state == 1) {
            if (type == KIND_NUMBER || type == KIND_NUMBER_ALT) {
            	
            	// Without the digit image the value is drawn as red text, for both number kinds
            	// and for negative values alike.
            	if (ImageCache.images[GameScreen.number4ImageId] == null) {
            		g.setClip(0, 0, 240, 320);
            		g.setColor(0xff0000);
            		g.drawString("" + value, owner.sprites[targetIndex].x - cx ,
							owner.sprites[targetIndex].y - cy - owner.sprites[targetIndex].getHitHeight()- 2 + posY,
							Graphics.BOTTOM | Graphics.HCENTER);
            		return;
            	}
            	
            	// With the image loaded, only non-negative KIND_NUMBER values are drawn;
            	// KIND_NUMBER_ALT draws nothing.
            	if (value < 0 || type != KIND_NUMBER) {
            		return ;
            	}
            	
                // Each digit is a tenth of the image width, and the run is shifted left by half
                // its total width to centre it on the target.
                RenderUtil.drawNumber(g, GameScreen.number4ImageId, value, owner.sprites[targetIndex].x - cx 
                		- ((ImageCache.images[GameScreen.number4ImageId].getWidth() / 10) * digitCount >> 1),
                		owner.sprites[targetIndex].y - cy - owner.sprites[targetIndex].getHitHeight()- 2 + posY,
                		(ImageCache.images[GameScreen.number4ImageId].getWidth() / 10),
                		0,0,
                		digitCount);
                

            } else if (type == KIND_TEXT) {
            	g.setClip(0, 0, 240, 320);
            	RenderUtil.drawOutlinedString(g, text, posX - cx, posY - cy , Graphics.TOP | Graphics.HCENTER, 
            			0xffffff, 0);
            }
        } else if (state == 2) {
            animations.drawFrame(g, posX - cx, posY - cy, anim, sequence, animFrame);
        }
    }
}
