/*
 * A horizontal bar item filled in proportion to value over maxValue, painted synchronously so the
 * thread doing the work can show progress as it goes. setProgress starts a run and increment
 * advances it. waitForNextStep fills the bar and holds until delayMs has passed since the run
 * began. paint can itself block until pauseMs has passed since setProgress, which keeps the bar on
 * screen long enough.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends UiItem
{
    public int maxValue;
    public int value;

    private long startTime;
    private long delayMs;
    private long lastTime;
    private long pauseMs;

    public ProgressBar(final int height)
    {
        // The width comes from the unpadded height argument: contentWidth 200 and height 10 give
        // 180.
        this.height = height + padding;
        this.width = MainCanvas.contentWidth - (height << 1);

        maxValue = 10;
        type = 1;
    }

    public final void increment()
    {
        value++;

        if (value > maxValue) value = maxValue;

        if ((owner == null) || (enabled == false)) return;

        // serviceRepaints paints before returning, and yield lets other threads run.
        canvas.repaint();
        canvas.serviceRepaints();

        Thread.currentThread().yield();
    }

    public final void setProgress(short maxSteps, long pauseTime, final long delay, final long timeAtEnd)
    {
        this.maxValue = maxSteps;

        // A negative step count counts as its magnitude; zero returns early, leaving value and the
        // timings untouched.
        if (this.maxValue < 0) this.maxValue = (short) (-this.maxValue);

        if (this.maxValue == 0) return;

        value = 0;

        this.delayMs = delay;
        this.pauseMs = timeAtEnd;

        if ((owner == null) || (enabled == false)) return;

        canvas.repaint();
        canvas.serviceRepaints();

        Thread.currentThread().yield();

        // Optional wait before the run starts; an interrupt just ends it early, since exceptions
        // are ignored.
        if (pauseTime > 0)
        {
            synchronized(this)
            {
                try
                {
                    wait(pauseTime);
                }
                catch(Exception e)
                {
                }
            }
        }

        // Both the delay in waitForNextStep and the pause in paint are measured from here.
        lastTime = System.currentTimeMillis();
        startTime = lastTime;
    }

    public final void waitForNextStep()
    {
        value = maxValue;

        if ((owner == null) || (enabled == false)) return;

        canvas.repaint();
        canvas.serviceRepaints();

        Thread.currentThread().yield();

        // wait out whatever is left of the minimum delay
        long time = System.currentTimeMillis() - startTime;

        // e.g. delayMs 2000 with 500 ms gone waits 1500 ms; a run already past the delay returns
        // at once.
        time = delayMs - time;
        if (time <= 0) return;

        synchronized(this)
        {
            try
            {
                wait(time);
            }
            catch(Exception e)
            {
            }
        }
    }

    public final void paint(final Graphics graphics, final int y, final int x)
    {
        long time;
        int width2, valuex;

        // make sure it's shown for enough time if required
        if (pauseMs != 0)
        {
            // Only once progress has started; the wait blocks the painting thread until pauseMs
            // has passed since setProgress.
            if (value != 0)
            {
                time = System.currentTimeMillis() - lastTime;

                time = pauseMs - time;

                if (time > 0)
                {
                    synchronized(this)
                    {
                        try
                        {
                            wait(time);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }
        }

        if (maxValue == 0) return;

        // 16.16 fixed point: width 101 and maxValue 4 give 25 << 16 per step, so value 1 fills 25
        // pixels.
        width2 = (((width - 1) << 16)) / maxValue;

        valuex = (value * width2);
        valuex = valuex >> 16;

        graphics.setColor(NAM_Midlet.DEF_PEN3);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(NAM_Midlet.DEF_HLPAPER);
        graphics.fillRect(x + 1, y + 1, valuex, height - 2);
        graphics.setColor(NAM_Midlet.DEF_PEN1);
        // The border is drawn last so the fill cannot cover it.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Unlike the constructor, no padding is added; a changed height marks the owner so the layout
     * is redone.
     */
    public final void setHeight(final int height)
    {
        final int oldHeight = this.height;
        this.height = height;

        if (oldHeight != this.height)
        {
            if (owner != null) owner.dirty = true;
        }
    }
}
