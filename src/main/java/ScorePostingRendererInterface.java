import javax.microedition.lcdui.Graphics;

/**
 * Draws the parts of the score posting screens that belong to the game, and gives their texts.
 */
public interface ScorePostingRendererInterface {
	public int getBorderEditSize();

	public int getBorderButtonSize();

	public int getBorderScoreItemSize();

	/**
	 * The texts of the score posting screens come from here by index.
	 */
	public String getString(int index);

	public void hideScorePosting();

	/**
	 * Each paint method gets the ScorePosting being drawn, so an implementation need keep no
	 * reference to it.
	 */
	public void paintScoreBackground(Graphics g, ScorePosting res);

	public void paintBorderEdit(Graphics g, int x, int y, int w, int h, ScorePosting res);

	public void paintLeftButton(Graphics g, String string, ScorePosting res);

	public void paintRightButton(Graphics g, String string, ScorePosting res);

	public boolean canPaintTable();

	public void paintBorderScoreItem(Graphics g, int x, int y, int width, int height, int index, boolean selected, boolean even, ScorePosting res);
}
