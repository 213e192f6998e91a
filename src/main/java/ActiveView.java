import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 56: the map of the area being played. The current level is drawn at CELL pixels per
 * tile (walls grey, floor dark), with the player, companion, enemies and NPCs as dots, under a
 * title bar with the area's name and stage number. A held direction key scrolls the map;
 * 5, 10, 11 or 13 return to the game.
 */
public final class ActiveView {
    private static final int CELL = 4;
    private static final int TOP = 30;
    private static final int HEIGHT = 290;
    private static final int SCROLL = 8;

    private String name;
    private byte stage;
    private int viewX;
    private int viewY;
    private int moveX;
    private int moveY;
    private int frame;

    /**
     * Opens the view on the player's position.
     */
    public ActiveView(String name, byte stage) {
        this.name = name;
        this.stage = stage;
        GameLevel level = GameCanvas.gameWorld.world;
        if (level.playerIndex >= 0) {
            viewX = (level.sprites[level.playerIndex].x >> level.tileShiftX) * CELL - 120;
            viewY = (level.sprites[level.playerIndex].y >> level.tileShiftY) * CELL - HEIGHT / 2;
        }
        clamp(level);
    }

    /**
     * A key press: a direction starts scrolling, a select or back key leaves the view.
     */
    public final void handleKeyPress(int key) {
        switch (key) {
            case 2:
                moveY = -1;
                break;
            case 8:
                moveY = 1;
                break;
            case 4:
                moveX = -1;
                break;
            case 6:
                moveX = 1;
                break;
            case 5:
            case 10:
            case 11:
            case 13:
                GameCanvas.nextScreen = -7;
                break;
            default:
                break;
        }
    }

    /**
     * A key release: the scrolling stops.
     */
    public final void handleKeyRelease() {
        moveX = 0;
        moveY = 0;
    }

    public final void update() {
        frame++;
        viewX += moveX * SCROLL;
        viewY += moveY * SCROLL;
        clamp(GameCanvas.gameWorld.world);
    }

    public final void render(Graphics g) {
        GameLevel level = GameCanvas.gameWorld.world;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, TOP, 240, HEIGHT);
        int firstX = Math.max(0, viewX / CELL);
        int lastX = Math.min(level.mapWidth - 1, (viewX + 240) / CELL);
        int firstY = Math.max(0, viewY / CELL);
        int lastY = Math.min(level.mapHeight - 1, (viewY + HEIGHT) / CELL);
        for (int ty = firstY; ty <= lastY; ty++) {
            for (int tx = firstX; tx <= lastX; tx++) {
                g.setColor(level.getTileAtPixel(tx << level.tileShiftX, ty << level.tileShiftY) == 0 ? 0x303848 : 0x808080);
                g.fillRect(tx * CELL - viewX, TOP + ty * CELL - viewY, CELL, CELL);
            }
        }
        for (int i = 0; i < level.spriteCount; i++) {
            Sprite2 sprite = level.sprites[i];
            if (sprite == null || sprite.state <= 0 && i != level.playerIndex) {
                continue;
            }
            int color;
            switch (sprite.kind) {
                case 0:
                    // The player blinks so it stands out.
                    if ((frame & 4) != 0) {
                        continue;
                    }
                    color = 0xFFFF00;
                    break;
                case 1:
                    color = 0x00FF00;
                    break;
                case 2:
                    color = 0xFF0000;
                    break;
                case 3:
                    color = 0x00FFFF;
                    break;
                default:
                    continue;
            }
            g.setColor(color);
            g.fillRect((sprite.x >> level.tileShiftX) * CELL - viewX - 1, TOP + (sprite.y >> level.tileShiftY) * CELL - viewY - 1, CELL + 2, CELL + 2);
        }
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        if (name != null) {
            g.drawString(name, 4, 6, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(String.valueOf(stage), 236, 6, Graphics.TOP | Graphics.RIGHT);
    }

    // Keeps the view on the map; a map smaller than the view is centred.
    private void clamp(GameLevel level) {
        int width = level.mapWidth * CELL;
        int height = level.mapHeight * CELL;
        viewX = width <= 240 ? (width - 240) / 2 : Math.max(0, Math.min(viewX, width - 240));
        viewY = height <= HEIGHT ? (height - HEIGHT) / 2 : Math.max(0, Math.min(viewY, height - HEIGHT));
    }
}
