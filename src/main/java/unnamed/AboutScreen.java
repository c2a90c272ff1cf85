/*
 * Builds an about screen with a title, a "Version" line, a subtitle and a progress bar, then makes
 * it fit the display by shrinking fonts and dropping items one step at a time, calling layout()
 * again after each step and checking overflow. If everything fits, part of the spare height
 * becomes padding on the version and subtitle lines. The progress bar is driven from outside:
 * beginProgress activates the screen and starts it, stepProgress advances it, and stopProgress and
 * hide wait for its next step.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Font;

public final class AboutScreen extends ItemList
{
    private final TextItem titleText;
    private final TextItem versionText;
    private final TextItem subtitleText;
    private final ProgressBar progressBar;

    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static final Font subtitleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font versionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public AboutScreen(final String title, final String version, final String subtitle)
    {
	titleText = new TextItem(title.toCharArray(), false, false);
	titleText.color = NAM_Midlet.DEF_PEN2;
	titleText.setFont(titleFont);

	versionText = new TextItem(("Version " + version).toCharArray(), false, false);
	versionText.setFont(versionFont);

	subtitleText = new TextItem(subtitle.toCharArray(), false, false);
	subtitleText.color = NAM_Midlet.DEF_PEN2;
	subtitleText.setFont(subtitleFont);

	// Compact canvases get 4 here instead of 8, and the last font fallback below also sets the bar
	// height to 4.
	progressBar = new ProgressBar(MainCanvas.compact ? 4 : 8);

	addItem(titleText);
	addItem(versionText);
	addItem(subtitleText);
	addItem(progressBar);

	layout();

	// shrink fonts and drop items step by step until everything fits on the screen
	if (overflow)
	{
	    titleText.setFont(subtitleFont);

	    layout();

	    if (overflow)
	    {
		subtitleText.setFont(versionFont);

		layout();

		if (overflow)
		{
		    titleText.setFont(versionFont);

		    layout();

		    if (overflow)
		    {
			progressBar.setHeight(4);
			layout();

			if (overflow)
			{
			    removeItem(subtitleText);
			    subtitleText.release();
			    layout();

			    if (overflow)
			    {
				removeItem(versionText);
				versionText.release();
				layout();
			    }
			}
		    }
		}
	    }
	}

	// If dropping both lines still overflows, no padding is added.
	if (overflow)
	    return;

	final int shift;
	// A quarter of the spare height, halved, goes to each line. For example, 320 minus 200 gives
	// shift 30, so each line gets 15. Less than 4 spare pixels gives shift 0 and no padding.
	if ((shift = ((MainCanvas.height - totalHeight) >> 2)) == 0)
	    return;

	if (subtitleText != null)
	    subtitleText.setPadding(shift >> 1);
	versionText.setPadding(shift >> 1);

	System.gc();
    }

    public final void beginProgress(final int steps, final long pauseTime, final long delay, final long timeAtEnd)
    {
	activate();
	progressBar.setProgress((short) steps, pauseTime, delay, timeAtEnd);
    }

    public final boolean handleKey(final int keyCode, final int gameAction)
    {
	return false;
    }

    public final void stopProgress()
    {
	progressBar.waitForNextStep();
    }

    public final void stepProgress()
    {
	progressBar.increment();
    }

    public final void show()
    {
    }

    public final void hide()
    {
	// Waits only if the bar has not already reached maxValue.
	if (progressBar.value != progressBar.maxValue)
	    progressBar.waitForNextStep();
    }
}
