/*
 * Keeps an ordered set of UiItem rows for one screen panel, stacks the enabled ones vertically,
 * and handles focus, scrolling, painting and key and pointer input against the MainCanvas scroll
 * position, which is read and set through static calls. addItem and removeItem set dirty. layout,
 * run on demand from paint, handlePointer, alignGroup and activate, recomputes each row's top, the
 * total height, the widest row and the firstFocus to lastFocus range of enabled, active rows.
 * select clears focus on every other row when it focuses one. handleKey reads the focus bounds
 * without laying out, so it relies on layout or focusItem having run after the last change.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ItemList
{
    /**
     * Slots from itemCount to the end of the array are spare capacity; the array starts at four
     * slots and grows by four.
     */
    public UiItem[] items;
    public int itemCount;

    /**
     * Index into items of the focused row, or -1 when nothing is selected.
     */
    public int selected = -1;

    /**
     * firstFocus and lastFocus are the first and last indexes of enabled, active rows, both -1
     * when there are none; firstEnabled is the first enabled index whatever its active flag.
     * layout and focusItem set all three.
     */
    public int firstFocus;
    public int lastFocus;
    public int firstEnabled;
    public boolean dirty;
    public boolean overflow;
    public boolean scrollable;
    /**
     * Records that the previous UP or DOWN press at the first or last focusable row was returned
     * unconsumed, so the next one at that edge is handled by the list.
     */
    public boolean atEdge;

    /**
     * maxItemExtent is the widest enabled row and totalHeight the summed heights of enabled rows,
     * both in pixels and recomputed by layout.
     */
    public int maxItemExtent;
    public int totalHeight;
    /**
     * Snapshot taken by saveState; restoreState compares the first three with the live values to
     * tell whether the list changed since.
     */
    private int savedHeight;
    private int savedExtent;
    private int savedSelected;
    private short savedScrollX;
    private short savedScrollY;

    public static MainCanvas canvas;
    public static NAM_Midlet midlet;

    /**
     * Must run before any panel uses canvas, because canvas is read from NAM_Midlet.mainCanvas at
     * this moment.
     */
    public static final void setMidlet(NAM_Midlet midlet0)
    {
        canvas = NAM_Midlet.mainCanvas;
        midlet = midlet0;
    }

    public final void saveState()
    {
        savedExtent = maxItemExtent;
        savedHeight = totalHeight;
        savedSelected = selected;
        savedScrollX = MainCanvas.getScrollX();
        savedScrollY = MainCanvas.getScrollY();
    }

    /**
     * The scroll is put back only when the list's size and selection match the snapshot; after any
     * change the current scroll is left as it is.
     */
    public final void restoreState()
    {
        if (savedExtent != maxItemExtent ||
            savedHeight != totalHeight ||
            savedSelected != selected)
            return;
        MainCanvas.setScroll(savedScrollX, savedScrollY);
    }

    /**
     * Null items and items already in the list are ignored. When the array is full it is copied
     * into one four slots longer, so adding a fifth item to a four-slot array yields eight slots.
     */
    public final void addItem(UiItem item)
    {
        if (items == null)
        {
            items = new UiItem [4];
            itemCount = 0;
        }
        if (item != null && indexOf(item) < 0)
        {
            if (itemCount == items.length)
            {
                UiItem[] grown = new UiItem [itemCount + 4];
                int i = 0;
                while (i < itemCount)
                {
                    grown[i] = items[i];
                    i++;
                }
                items = grown;
            }
            // The item gets this list as owner, which lets it flag the list dirty itself, and the
            // new row waits for the next layout.
            item.owner = this;
            items[itemCount++] = item;
            dirty = true;
        }
    }

    public final void removeItem(UiItem item)
    {
        if (items == null || item == null)
            return;
        int idx = 0;
        while (idx < itemCount && items[idx] != item)
            idx++;
        if (idx == itemCount)
            return;
        // Later items shift down to keep their order, and the freed last slot is nulled. A
        // selection past the new end is dropped.
        while (++idx < itemCount)
            items[idx - 1] = items[idx];
        items[--itemCount] = null;
        if (selected >= itemCount)
            selected = -1;
        item.owner = null;
        dirty = true;
    }

    /**
     * Gives every row of type groupType the width of the widest such row through onUpdate, then
     * lays out if the list was left dirty, for example by items just added.
     */
    public final void alignGroup(int groupType)
    {
        int width = 0;
        // Find the widest label in the group
        for (int i = 0; i < itemCount; i++)
            if (items[i].type == groupType && width < items[i].width)
                width = items[i].width;

        // Apply the width to all items in the group
        for (int i = 0; i < itemCount; i++)
            if (items[i].type == groupType)
                items[i].onUpdate(width);

        if (dirty)
            layout();
    }

    /**
     * Ignores out-of-range or disabled indexes, including -1, so callers can pass firstFocus
     * unchecked. Otherwise every other row loses focus before the chosen one gains it.
     */
    public final void select(int index)
    {
        if (index < 0 || index >= itemCount)
            return;
        if (items == null || !items[index].enabled)
            return;
        for (int i = 0; i < itemCount; i++)
            if (i != index)
                items[i].setFocused(false);
        items[index].setFocused(true);
        selected = index;
    }

    /**
     * Acts only under vertical scrolling and for an enabled row. The first and last focusable rows
     * snap the view to the top or bottom first; then the view moves one pixel at a time until the
     * row's top is on screen and its bottom, plus one font line of margin, fits within
     * MainCanvas.height, never past 0 or the maximum scroll.
     */
    public final void scrollToItem(int index)
    {
        if (!MainCanvas.isVerticalScroll() || index < 0 || index >= itemCount)
            return;
        if (items == null || !items[index].enabled)
            return;
        
        int itemY = items[index].top;
        int itemH = items[index].height;
        if (index == firstFocus || (firstFocus < 0 && index == 0))
            MainCanvas.setScrollY((short) 0);
        else if (index == lastFocus)
            MainCanvas.setScrollY(MainCanvas.getMaxScrollY());
        
        int charH = items[index].getFont().getHeight();
        short scrollY = MainCanvas.getScrollY();
        short maxScroll = MainCanvas.getMaxScrollY();
        int topDelta = itemY - scrollY;
        // Example: row top 200, height 30, font height 10, scrollY 0 and screen height 220 give
        // topDelta 200 and bottomDelta 240, so the second loop raises scrollY to 20.
        int bottomDelta = itemH + (short) ((topDelta + charH));

        // Bringing the top into view comes first; the downward pass below stops once the row's top
        // has reached the screen's top edge, so a tall row keeps its top visible.
        while (topDelta < 0 && scrollY != 0)
        {
            scrollY--;
            topDelta++;
        }

        while (bottomDelta > MainCanvas.height &&
               topDelta >= 0 && scrollY < maxScroll)
        {
            scrollY++;
            topDelta--;
            bottomDelta--;
        }

        MainCanvas.setScrollY(scrollY);
    }

    /**
     * Recomputes the focus bounds, then, unless forceFocus is set, moves the selection off item
     * when it is the selected one, to the next enabled active row after it, wrapping from
     * lastFocus to firstFocus. The selection stays if no other such row exists, and nothing
     * happens when item is not in the list.
     */
    public final void focusItem(UiItem item, boolean forceFocus)
    {
        int itemIdx = indexOf(item);

        if (itemIdx < 0)
            return;

        // Focus bounds are recomputed here without layout, with the single-item rule of layout.
        this.firstEnabled = -1;
        this.firstFocus = lastFocus = -1;

        for (int i = 0; i < itemCount; i++)
        {
            if (items[i] == null || !items[i].enabled)
                continue;
            if (firstEnabled < 0)
                firstEnabled = i;
            if (!items[i].active)
                continue;
            if (firstFocus < 0)
                firstFocus = i;
            else
                lastFocus = i;
        }
        if (lastFocus < 0)
            lastFocus = firstFocus;

        if (forceFocus || itemIdx != selected || firstFocus < 0)
            return;

        // The scan may start in a slot past lastFocus; the null and flag checks skip it and the
        // wrap to firstFocus follows.
        int nextIdx = itemIdx + 1;

        if (nextIdx >= items.length)
            nextIdx = 0;

        do
        {
            if (items[nextIdx] != null && items[nextIdx].enabled && items[nextIdx].active)
            {
                select(nextIdx);
                return;
            }

            nextIdx++;

            if (nextIdx > lastFocus)
                nextIdx = firstFocus;
        } while (nextIdx != itemIdx);
    }

    /**
     * Disabled rows are skipped entirely: they get no top, add no height and are never focus
     * bounds. With a single active row, firstFocus and lastFocus end up as the same index.
     */
    public final void layout()
    {
        dirty = false;
        firstEnabled = -1;
        firstFocus = lastFocus = -1;
        totalHeight = 0;
        maxItemExtent = 0;
        for (int i = 0; i < itemCount; i++)
        {
            if (items [i] == null || !items[i].enabled)
                continue;
            // top is the item's y in content coordinates; disabled items take no space.
            items[i].top = totalHeight;
            totalHeight += items[i].height;
            if (maxItemExtent < items[i].width)
                maxItemExtent = items[i].width;
            if (firstEnabled < 0)
                firstEnabled = i;
            if (items [i].active)
            {
                if (firstFocus < 0)
                    firstFocus = i;
                else
                    lastFocus = i;
            }
        }    
            
        if (lastFocus < 0 && firstFocus >= 0)
            lastFocus = firstFocus;
        if (lastFocus >= 0 && firstFocus < 0)
            firstFocus = lastFocus;

        // A row wider than the content area plus a scroll bar needs horizontal scrolling, and the
        // horizontal bar then takes scrollBarSize of height. Example: contentWidth 170,
        // scrollBarSize 6 and a 180-pixel row give 180 >= 176, so scrollable is set and 6 is added
        // to the height.
        int contentHeight = totalHeight;
        if (maxItemExtent >= MainCanvas.contentWidth +
                             MainCanvas.scrollBarSize)
        {
            scrollable = true;
            contentHeight += MainCanvas.scrollBarSize;
        }

        // When content is at least a screen tall, the lower threshold of contentWidth alone also
        // makes it scrollable.
        if (contentHeight >= MainCanvas.height)
        {
            overflow = true;
            if (!scrollable)
                if (maxItemExtent >= MainCanvas.contentWidth)
                    scrollable = true;
        }
        // A selection that became disabled or inactive moves to firstFocus, or stays unchanged
        // when firstFocus is -1 because select ignores it.
        if (selected >= 0 &&
            (!items[selected].enabled || !items [selected].active))
            select(firstFocus);
        // Only the panel currently on screen pushes its extents to the canvas.
        if (MainCanvas.getCurrentPanel() != this)
            return;
        MainCanvas.ensureVisible(maxItemExtent, totalHeight);
    }

    /**
     * Compares by identity and returns -1 when item is not among the first itemCount slots; a null
     * array is only reached with itemCount 0, so the loop never touches it.
     */
    public final int indexOf(UiItem item)
    {
        int idx = 0;
        while (idx < itemCount && items[idx] != item)
            idx++;
        if (idx < itemCount)
            return idx;
        return -1;
    }

    /**
     * y walks down the screen from the content origin given by MainCanvas.adjustScrollY(0). Rows
     * ending above the screen are skipped but still advance y, and drawing stops once y passes the
     * screen height.
     */
    public final void paint(Graphics g)
    {
        if (items == null)
            return;
        if (dirty)
            layout();

        int y = MainCanvas.adjustScrollY(0);
        
        for (int i = 0; i < itemCount; i++)
        {
            if (items[i] != null && items[i].enabled)
            {
                if (y + items[i].height >= 0)
                    items[i].paintItem(g, y);
                y += items[i].height;
            }
            if (y > MainCanvas.height)
                return;
        }
    }

    public abstract void show();

    public void onItemFocused(UiItem item) {}

    public void onItemClicked(UiItem item) {}

    public void clearItems()
    {
        if (items != null)
        {
            // Each item is released and loses its owner, and the list is left empty.
            for (int i = 0; i < itemCount; i++)
            {
                if (items [i] != null)
                {
                    items[i].owner = null;
                    items[i].release();
                    items[i] = null;
                }
            }
        }
        itemCount = 0;
        selected = -1;
    }

    /**
     * Makes this the canvas panel. A pending layout runs; otherwise a vertically scrolled view
     * returns to the top. A selection that is unset, disabled or inactive falls back to
     * firstFocus, then to firstEnabled, and select then sets the focus flags.
     */
    public void activate()
    {
        if (dirty)
            layout();
        else if (MainCanvas.isVerticalScroll())
            MainCanvas.setScrollY((short) 0);
        if (selected < 0 ||
            !items[selected].enabled || !items[selected].active)
        {
            selected = firstFocus;
            if (selected < 0)
                selected = firstEnabled;
        }
        select(selected);
        canvas.setPanel(this);
    }

    public void hide() {}

    public void onNavigate(ItemList from, int destId)
    {
    }

    /**
     * Returns whether the key was used. The selected row gets every key first; FIRE always goes to
     * it, after a scroll into view when it is partly off screen.
     */
    public boolean handleKey(int keyCode, int gameAction)
    {
        int sel = selected;
        int sy, itemTop;
        boolean wasFirst;

        if (sel < 0 || firstFocus < 0)
            return false;

        UiItem item = items[sel];
        short scrollY = MainCanvas.getScrollY();

        itemTop = item.top - scrollY;

        if (!item.enabled)
            return false;

        // FIRE goes straight to the item, after bringing it fully into view.
        if (gameAction == Canvas.FIRE)
        {
            if (MainCanvas.isVerticalScroll() &&
                (itemTop < 0 || itemTop + item.height > MainCanvas.height))
                scrollToItem(sel);
            return item.handleKey(keyCode, gameAction);
        }

        if (item.handleKey(keyCode, gameAction))
            return true;

        // When the item does not take them, RIGHT and LEFT scroll right and left by one font line.
        if ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) &&
            MainCanvas.isHorizontalScroll())
        {
            // Horizontal scroll
            sy = item.getFont().getHeight();
            if (gameAction == Canvas.RIGHT)
                MainCanvas.setScrollX((short) (MainCanvas.getScrollX() + sy));
            else
                MainCanvas.setScrollX((short) (MainCanvas.getScrollX() - sy));
            return true;
        }

        if (gameAction != Canvas.UP && gameAction != Canvas.DOWN)
            return false;

        // Vertical scroll navigation
        boolean isUp = gameAction == Canvas.UP;

        // Without vertical scrolling, UP and DOWN only cycle the selection through the focusable
        // range, wrapping at its ends and skipping disabled or inactive rows; with no other
        // candidate the loop ends back at sel.
        if (!MainCanvas.isVerticalScroll())
        {
            if (!isUp)
            {
                do
                {
                    selected++;

                    if (selected > lastFocus)
                        selected = firstFocus;
                } while
                    (((!items[selected].enabled ||
                       !items[selected].active) &&
                     selected != sel));
            }
            else
            {
                do
                {
                    selected--;

                    if (selected < firstFocus)
                        selected = lastFocus;
                }
                while ((!items[selected].enabled ||
                        !items[selected].active) &&
                       selected != sel);
            }
            items[sel].setFocused(false);
            items[selected].setFocused(true);
            return true;
        }

        int screenHeight = MainCanvas.height;

        // A horizontal scroll bar takes its size off the usable height.
        if (MainCanvas.isHorizontalScroll())
            screenHeight -= MainCanvas.scrollBarSize;
        // At the first focusable row with the view at the top, alternate UP presses are returned
        // unconsumed: one sets atEdge and returns false, the next clears it and goes on to wrap.
        // DOWN at the bottom works the same way, and any other UP or DOWN press clears atEdge.
        if (isUp)
        {
            atEdge = (sel == firstFocus && !atEdge && scrollY == 0);
            if (atEdge)
                return false;
        }
        else
        {
            atEdge = (sel == lastFocus && !atEdge &&
                      scrollY == MainCanvas.getMaxScrollY());
            if (atEdge)
                return false;
        }
            
        // An active row partly off screen in the direction of travel, or a first or last focusable
        // row while the view can still scroll, is revealed one font line per press before the
        // selection moves.
        if (item.active)
            if (isUp)
            {
                if (itemTop < 0 ||
                    (sel == firstFocus && scrollY != 0))
                {
                    sy = item.getFont().getHeight();
                    scrollY -= sy;
                    MainCanvas.setScrollY(scrollY);
                    return true;
                }
            }
            else
                if (itemTop + item.height > screenHeight ||
                    (sel == lastFocus &&
                     scrollY != MainCanvas.getMaxScrollY()))
                {
                    sy = item.getFont().getHeight();
                    scrollY += sy;
                    MainCanvas.setScrollY(scrollY);
                    return true;
                }
    
        if (firstFocus < 0)
            return false;
        // wasFirst stays true only until an inactive row is scrolled past on the way to the next
        // active one.
        wasFirst = true;
        if (isUp)
        {
            // Walks up past disabled rows. Inactive rows above the screen are scrolled into view
            // by their full height, or by one font line when taller than the screen, in which case
            // the key is consumed without moving focus. Falling off index 0 wraps to lastFocus
            // with the view at the bottom.
            do
            {
                sel--;
    
                if (sel < 0)
                {
                    items[selected].setFocused(false);
                    selected = lastFocus;
                    items[selected].setFocused(true);
                    MainCanvas.setScrollY(MainCanvas.getMaxScrollY());
                    return true;
                }
    
                item = items[sel];
    
                if (!item.enabled)
                    continue;
    
                itemTop = item.top - scrollY;
                if (item.active)
                    break;
                if (itemTop < 0)
                {
                    if (item.height >= screenHeight)
                    {
                        sy = item.getFont().getHeight();
                        scrollY -= sy;
                        MainCanvas.setScrollY(scrollY);
                        return true;
                    }
                    scrollY -= item.height;
                    MainCanvas.setScrollY(scrollY);
                    scrollY = MainCanvas.getScrollY();
                    wasFirst = false;
                }
            } while (true);
        }
        else
        {
            // Mirror of the upward walk; here itemTop holds the row's bottom edge on screen, and
            // running off the end wraps to firstFocus with the view at the top.
            do
            {
                sel++;
    
                if (sel >= itemCount)
                {
                    items[selected].setFocused(false);
                    selected = firstFocus;
                    items[selected].setFocused(true);
                    MainCanvas.setScrollY((short) 0);
                    return true;
                }
    
                item = items[sel];
    
                if (!item.enabled)
                    continue;
    
                itemTop = item.top + item.height - scrollY;
    
                if (item.active)
                    break;
                if (itemTop > screenHeight)
                {
                    if (item.height >= screenHeight)
                    {
                        sy = item.getFont().getHeight();
                        scrollY += sy;
                        MainCanvas.setScrollY(scrollY);
                        return true;
                    }
                    scrollY += item.height;
                    MainCanvas.setScrollY(scrollY);
                    scrollY = MainCanvas.getScrollY();
                    wasFirst = false;
                }
            } while (true);
        }
        // Focus moves to the row found, and the scroll below then brings it on screen.
        items[selected].setFocused(false);
        selected = sel;
        items[selected].setFocused(true);

        // A screen-tall row is aligned so its bottom meets the screen's bottom; a shorter one is
        // aligned to its top only if no inactive row was scrolled past.
        if (isUp)
        {
            if (itemTop < 0)
            {
                if (item.height >= screenHeight)
                    MainCanvas.setScrollY((short) (item.top + item.height
                                                   - screenHeight));
                else if (wasFirst)
                    MainCanvas.setScrollY((short) item.top);
            }
        }
        else if (itemTop > screenHeight)
        {
            // Going down, itemTop is the bottom edge. Example: scrollY 0, screen height 200 and a
            // row at top 190 with height 30 give 220 > 200, so scrollY is set to 30.
            if (item.height >= screenHeight)
            {
                if (wasFirst)
                    MainCanvas.setScrollY((short) item.top);
            }
            else
                MainCanvas.setScrollY((short) (scrollY + item.height));
        }

        return true;
    }

    /**
     * Finds the enabled row whose screen span contains screenY, both ends inclusive. A tap on an
     * unselected active row selects it and repaints; a tap on the selected row becomes a KEY_NUM6
     * press when its cursor is visible, and any other hit becomes KEY_NUM5, both sent through the
     * canvas's keyPressed.
     */
    public final void handlePointer(int screenY)
    {
        if (items == null)
            return;
        if (dirty)
            layout();
        int y = MainCanvas.adjustScrollY(0);
        for (int i = 0; i < itemCount; i++)
        {
            if (items[i] == null || !items[i].enabled)
                continue;
            int endY = y + items[i].height;
            if (screenY < y || screenY > endY)
            {
                y = endY;
                continue;
            }
            if (items[i].active)
            {
                if (i != selected)
                {
                    select(i);
                    // The extra scroll runs only for a row ending at or past totalHeight whose
                    // screen top is not 0.
                    if (endY >= totalHeight && y != 0)
                        scrollToItem(i);
                    canvas.repaint();
                    return;
                }
    
                if (items[i].isCursorVisible())
                {
                    canvas.keyPressed(MainCanvas.KEY_NUM6);
                    return;
                }
            }
    
            canvas.keyPressed(MainCanvas.KEY_NUM5);
            return;
        }
    }
}
