/*
 * Shows a page indicator: a wrapped label followed by "current of total", where the current page
 * can be changed from the keyboard. The constructor sets the label and then the page count, and
 * setting the count lays the pieces out again. Layout places each number and the separator after
 * the label, on the same line while it fits in the content width and on a new line otherwise. The
 * resulting x offsets are stored for paint to reuse. Left and right step through pages, and up and
 * down adjust one digit of the current page.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PageItem extends UiItem
{
    /**
     * Entry 0 is the label used when none is given; entry 1 is drawn between the two numbers.
     */
    public static final char [][] LABELS=
    {
        {0x50,0x61,0x67,0x65},// Page
        {' ',0x6f,0x66,' '}   // _of_
    };

    // current page, 1..pageCount; 0 is only allowed when wrap is set
    public int currentPage;

    /**
     * Always at least 1 after setPageCount; a negative count is stored as its absolute value.
     */
    private int pageCount;
    private boolean wrap;

    /**
     * X offsets of the current number, the total and the separator, relative to the item's left
     * edge; 0 means that piece was moved to a new line.
     */
    private short currentX;
    private short totalX;
    private short ofX;

    // label
    // currentPage of pageCount
    public PageItem(int page){this(page,false,null);}
    public PageItem(int page,boolean wrap,char [] label)
    {
        this.active=true;
        this.type=9;
        this.currentPage=0;
        this.setLabel(label);
        // Must follow setLabel, because layout reads textMetrics.
        this.setPageCount(page,wrap);
    }

    private final void setLabel(char [] label)
    {
        if(label==null)
        {
            this.text=LABELS[0];
        }
        else
        {
            this.text=label;
        }

        // Metrics are recomputed whenever the label changes, and layout takes the label's width
        // and line count from them.
        this.textMetrics=MainCanvas.wrapText(
            this.text,
            NAM_Midlet.DEF_FONT,
            MainCanvas.contentWidth,
            0,
            this.text.length);
    }
    public final void setPageAndCount(int page,int count)
    {
        this.currentPage=page;
        this.setPageCount(count,this.wrap);
    }
    /**
     * For example, with 5 pages, -3 becomes 3, 9 becomes 5, and 0 becomes 1 unless wrap is set.
     */
    public final void setPage(int page)
    {
        this.currentPage=page;

        if(this.currentPage<0)
        {
            this.currentPage=-this.currentPage;
        }
        else
        {
            if(this.currentPage==0&&!this.wrap)
            {
                this.currentPage=1;
            }
        }

        if(this.currentPage>this.pageCount)
        {
            this.currentPage=this.pageCount;
        }
    }
    public final void setPageCount(int count,boolean wrap)
    {
        // validate
        if(count<0)
        {
            count=-count;
        }
        else
        {
            if(count==0)
            {
                count=1;
            }
        }

        this.pageCount=count;
        this.wrap=wrap;

        // A page that is out of range is reset to the first value allowed: 0 when wrapping,
        // otherwise 1.
        if(this.currentPage==0||this.currentPage>count)
        {
            this.currentPage=wrap?0:1;
        }

        // get digit count
        this.itemCount=1;
        // Counts the digits of the page count, so 120 gives 3; both numbers are given this many
        // digit slots.
        for(;count>=10;count/=10){this.itemCount++;}

        this.layout();
    }
    private final void layout()
    {
        int newWidth;
        int ofWidth;
        int totalWidth;
        int oldHeight=this.height;

        ofWidth=NAM_Midlet.DEF_FONT.charsWidth(LABELS[1],0,LABELS[1].length);
        // Each digit is given the width of '8', so both numbers take a fixed width whatever their
        // value.
        totalWidth=NAM_Midlet.DEF_FONT.charWidth('8')*this.itemCount;

        newWidth=NAM_Midlet.DEF_FONT.charWidth(' ');
        // The last metrics entry plus a space is taken as the x where the current number would
        // start on the label's last line.
        newWidth+=this.textMetrics[this.textMetrics.length-1];

        this.width=this.textMetrics[5];
        // This value is a line count here; it is turned into pixels further down, and each wrap
        // below adds one line.
        this.height=this.textMetrics[3];

        // page
        if(newWidth+totalWidth>MainCanvas.contentWidth)
        {
            this.height++;
            this.currentX=0;
            newWidth=totalWidth;
        }
        else
        {
            this.currentX=(short)newWidth;
            newWidth+=totalWidth;
        }
        if(newWidth>this.width)
        {
            this.width=(short)newWidth;
        }

        // of
        if(newWidth+ofWidth>MainCanvas.contentWidth)
        {
            this.height++;
            this.ofX=0;
            newWidth=ofWidth;
        }
        else
        {
            this.ofX=(short)newWidth;
            newWidth+=ofWidth;
        }
        if(newWidth>this.width)
        {
            this.width=(short)newWidth;
        }

        // pages
        if(newWidth+totalWidth>MainCanvas.contentWidth)
        {
            this.height++;
            this.totalX=0;
            newWidth=totalWidth;
        }
        else
        {
            this.totalX=(short)newWidth;
            newWidth+=totalWidth;
        }
        if(newWidth>this.width)
        {
            this.width=(short)newWidth;
        }

        this.height*=NAM_Midlet.DEF_FONT.getHeight();
        this.height+=padding;

        // we are going to need a layout
        if(oldHeight!=this.height)
        {
            if(this.owner!=null)
            {
                this.owner.dirty=true;
            }
        }
    }

    public final void paint(Graphics aGraphics,int positionY,int positionX)
    {
        int offsetY;

        // drawWrappedText returns the height of the label, so offsetY is just below it.
        offsetY=positionY+MainCanvas.drawWrappedText(
            aGraphics,
            (byte)0,
            positionX,
            positionY,
            this.text,
            this.textMetrics,
            0);

        // A non-zero currentX means the number shares the label's last line, so the drawing moves
        // up one line.
        if(this.currentX!=0){offsetY-=NAM_Midlet.DEF_FONT.getHeight();}

        this.paintNumber(
            aGraphics,
            positionX+this.currentX,
            offsetY,
            this.currentPage,
            this.itemCount,
            0);

        if(this.ofX==0){offsetY+=NAM_Midlet.DEF_FONT.getHeight();}

        aGraphics.drawChars(
            LABELS[1],
            0,
            LABELS[1].length,
            positionX+this.ofX,
            offsetY,
            Graphics.TOP|Graphics.LEFT);

        if(this.totalX==0){offsetY+=NAM_Midlet.DEF_FONT.getHeight();}

        this.paintNumber(
            aGraphics,
            positionX+this.totalX,
            offsetY,
            this.pageCount,
            this.itemCount,
            this.itemCount);
    }

    public final boolean handleKey(int key,int action)
    {
        // let the base item handle the key first
        if(super.handleKey(key,action)){return true;}

        int newPage;

        if(this.focused&&this.enabled)
        {
            if((action==Canvas.LEFT)||(action==Canvas.RIGHT))
            {
                newPage=this.currentPage;

                if(action==Canvas.LEFT)
                {
                    newPage--;
                }
                else
                {
                    newPage++;
                }

                // finite
                if(newPage<=0)
                {
                    // no wrap
                    if(!this.wrap)
                    {
                        newPage=this.pageCount;
                    }
                    else
                    {
                        // 0 is ok
                        if(newPage<0)
                        {
                            newPage=this.pageCount;
                        }
                    }
                }
                if(newPage>this.pageCount)
                {
                    // Going past the last page returns to 0 with wrap and to 1 without.
                    newPage=this.wrap?0:1;
                }

                // something has changed
                if(this.currentPage!=newPage)
                {
                    this.currentPage=newPage;

                    if(this.owner!=null)
                    {
                        this.owner.onItemFocused(this);

                        // True is returned only when the page changed and an owner was told;
                        // otherwise execution falls through to false.
                        return(true);
                    }
                }
            }
            else
            {
                if((selectedIndex>=0)&&((action==Canvas.UP)||(action==Canvas.DOWN)))
                {
                    newPage=this.currentPage;

                    // The page count is passed as the upper bound, 0 or 1 as the lower bound, and
                    // the digit count and selected index so the chosen digit can be changed.
                    this.currentPage=
                    this.adjustDigit(
                        this.pageCount,
                        this.wrap?0:1,
                        this.currentPage,
                        this.itemCount,
                        this.selectedIndex,
                        action==Canvas.UP);

                    // return true if value has changed
                    if(newPage!=this.currentPage)
                    {
                        if(this.owner!=null)
                        {
                            this.owner.onItemFocused(this);

                            return(true);
                        }
                    }
                }
            }
        }

        return(false);
    }
}
