import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class DucksUtil {
    public DucksUtil() {}

    static void DrawFillSprite(Graphics graphics, Sprite sprite, int targetWidth, int targetHeight) {
        // Ceiling division, so a partial tile still covers the edge; for example, a width of 100
        // with a 32-pixel sprite gives 4 tiles.
        int numTilesX = (targetWidth + sprite.getWidth() - 1) / sprite.getWidth();
        int numTilesY = (targetHeight + sprite.getHeight() - 1) / sprite.getHeight();

        for (int i = 0; i < numTilesX; ++i) {
            for (int j = 0; j < numTilesY; ++j) {
                sprite.setPosition(i * sprite.getWidth(), j * sprite.getHeight());
                sprite.paint(graphics);
            }
        }
    }

    static void DrawDirSprite(Graphics graphics, float posX, float posY, float offsetX, float offsetY, float dirX, float dirY, Sprite sprite) {
        int frame = 0;
        // one frame per 5 degrees of a quadrant; other quadrants reuse them via a transform
        if (dirX != 0.0F || dirY != 0.0F) {
            // Angle from the x axis is 0 to 90 degrees; for example, 47 degrees gives frame 9. With
            // dirX zero, dirY / dirX is infinite and the angle is 90 degrees.
            float angle = (float)Math.abs(Math.toDegrees(mMath.atan(dirY / dirX)));
            frame = (int)angle / 5;
            // Exactly 90 degrees would give frame 18, one past the last frame.
            if (frame >= 18) {
                frame = 17;
            }
        }

        int transform = Sprite.TRANS_NONE;
        // Straight right, and a zero direction, draw frame 0 untransformed.
        if (dirX < 0.0F && dirY > 0.0F) {
            transform = Sprite.TRANS_ROT270;
            // Rotated quadrants measure the angle from the other axis, hence the reversed frame.
            frame = 17 - frame;
        }

        if (dirX < 0.0F && dirY <= 0.0F) {
            transform = Sprite.TRANS_ROT180;
        }

        if (dirX >= 0.0F && dirY < 0.0F) {
            transform = Sprite.TRANS_ROT90;
            frame = 17 - frame;
        }

        sprite.setTransform(transform);
        sprite.setFrame(frame);
        // The sprite is centred on the position; offsetY is subtracted, so positive moves up.
        sprite.setPosition((int)(posX + offsetX - sprite.getWidth() / 2), (int)(posY - offsetY - sprite.getHeight() / 2));
        sprite.paint(graphics);
    }

    static void DrawSprite(Graphics graphics, float posX, float posY, float offsetX, float offsetY, Sprite sprite) {
        sprite.setPosition((int)(posX + offsetX - sprite.getWidth() / 2), (int)(posY - offsetY - sprite.getHeight() / 2));
        sprite.paint(graphics);
    }
}
