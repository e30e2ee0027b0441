/*
 * An Android editing screen where rectangular content items are laid out on a fixed-size page and
 * kept in XML files. Touch events on the image drive a small state machine: a press picks an item
 * or one of its edges, a drag that passes a threshold moves the item (with any long-press-selected
 * companions) or that single edge, snap() pulls edges onto neighbours, and drawContents() repaints
 * one shared bitmap with handles and guide lines. A long press builds a multi-selection and opens
 * a contextual action mode for cut, copy, paste and delete. The options menu creates, opens, saves
 * and closes files, and asks before leaving unsaved changes. The handlers share selected, state,
 * moving, fromX/fromY, changed and filename.
 */
package com.evdator.videoAssist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Objects;

public class GraphicsActivity      extends AppCompatActivity
{
    public static final String TAG = "GraphicsActivity";

    /**
     * Touch states: IDLE means nothing is picked, SELECTED means the picked item moves as a whole,
     * and LEFT to BOTTOM mean only that edge of the picked item is dragged.
     */
    private static final int IDLE     = 0;
    private static final int SELECTED = 1;
    private static final int LEFT     = 2;
    private static final int TOP      = 3;
    private static final int RIGHT    = 4;
    private static final int BOTTOM   = 5;

    /**
     * DELTA is how far the pointer must travel from the press point before a drag starts. SNAP is
     * the strict snapping range, so a gap of 3 snaps and a gap of 4 does not.
     */
    private static final int DELTA = 25;
    private static final int SNAP  = 4;

    private ImageView image;
    /**
     * Bounds passed to every move call; kept equal to the bitmap size and reset by open().
     */
    private Rect page;

    private MenuItem editMenuItem;
    private MenuItem addMenuItem;

    /**
     * Single render target for drawContents; recreated when an opened file has another size, and
     * recycled and set to null in onDestroy.
     */
    private Bitmap bitmap;

    private Contents contents;
    /**
     * Index into contents of the primary picked item, -1 when none. This is separate from each
     * item's own selected flag, which long press toggles; both kinds move together during a drag.
     */
    private int selected = -1;
    private int state = IDLE;

    private String filename = null;
    /**
     * True from the first movement past DELTA until ACTION_UP; it also keeps a long press from
     * toggling the selection during a drag.
     */
    private boolean moving = false;

    /**
     * Last pointer position used. Each move step applies x - fromX and then rebases, so deltas are
     * incremental: a drag from 100 to 130 only arms moving and sets fromX to 130, and a later move
     * to 140 shifts by 10.
     */
    private int fromX;
    private int fromY;

    private int width;
    private int height;

    /**
     * Display density passed to drawHandles so handle size follows the screen.
     */
    private float density = 1;

    private ActionMode actionMode;
    /**
     * Unsaved-change flag that drives the save prompts; the touch listener sets it on every touch
     * event, so any touch on the image counts as a change.
     */
    private boolean changed = false;

    private String graphicPath;
    private Paint guideLinePaint;
    
    /**
     * Stays null unless the NSD preference is on; it is passed to PropertiesDialog either way.
     */
    private NsdHelper nsdHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Page size comes from the aspect ratio preference, 720x720 for 1x1 and 1280x720
        // otherwise; open() later replaces it with the size stored in the file.
        if (new Preferences(this).aspectRatio() == Preferences.AspectRatio.ASPECT_1x1)
        {
            width = 720;
            height = 720;
        }
        else
        {
            width = 1280;
            height = 720;
        }

        graphicPath = new Preferences(this).graphicsPath();
        density = getResources().getDisplayMetrics().density;
        page = new Rect(0, 0, width, height);

        // Bitmap and Contents are built with the same size, so items and the page share one
        // coordinate space.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        contents = new Contents(width, height);
        // Paint for the alignment guide lines drawn while dragging.
        guideLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guideLinePaint.setStyle(Paint.Style.FILL);
        guideLinePaint.setColor(0xFFFF00FF);

        // When enabled, the helper registers a service and starts discovery at creation, and it is
        // closed in onDestroy.
        if (new Preferences(this).useNsd())
        {
            nsdHelper = new NsdHelper(this, 
                "VideoAssist",
                "_http._tcp.",
                8080,
                new Preferences(this).groupName(),
                new Preferences(this).userName());
            
            nsdHelper.registerService();
            nsdHelper.discoverServices();
        }

        // The layout must be set before findViewById can return the toolbar and image.
        setContentView(R.layout.activity_graphics);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        image = findViewById(R.id.image);

        // Long press toggles the primary item's own selected flag, only when an item is picked and
        // no drag is running. The first toggle starts the action mode and each toggle updates its
        // count title. This fires because the touch listener returns false and leaves the events
        // to the view.
        image.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (selected != -1 && !moving)
                {
                    contents.get(selected).setSelected(
                                    !contents.get(selected).getSelected());

                    if (actionMode == null)
                        actionMode = startActionMode(new ActionBarCallBack());
                    actionMode.setTitle(contents.countSelected() + " selected");

                    drawContents(false);
                }
                return true;
            }
        });

        image.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The pointer position is mapped through Utils.getPointerCoords and truncated to
                // int before any hit test.
                final float[] coords = Utils.getPointerCoords(image, event);
                final int x = (int) coords[0];
                final int y = (int) coords[1];

                changed = true;

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // What a press does depends on the state left by earlier events.
                    switch (state)
                    {
                        case IDLE:
                            // A result above -1 counts as a hit; when nothing is hit in IDLE,
                            // state stays IDLE and nothing is redrawn.
                            selected = contents.find(x, y);

                            if (selected > -1)
                            {
                                fromX = x;
                                fromY = y;
                                state = SELECTED;
                                drawContents(true);
                            }
                            break;

                        case SELECTED:
                            // Edges of the picked item are tested before any new hit test, so a
                            // press on a handle resizes instead of reselecting. The order is left,
                            // top, right, bottom and the first match wins, so a press that
                            // satisfies both isLeft and isTop drags the left edge. The selected !=
                            // -1 guards matter because ACTION_UP sets SELECTED even when nothing
                            // was picked.
                            if (selected != -1 && contents.get(selected).isLeft(x, y))
                            {
                                state = LEFT;
                                fromX = x;
                                fromY = y;
                            }
                            else if (selected != -1 && contents.get(selected).isTop(x, y))
                            {
                                state = TOP;
                                fromX = x;
                                fromY = y;
                            }
                            else if (selected != -1 && contents.get(selected).isRight(x, y))
                            {
                                state = RIGHT;
                                fromX = x;
                                fromY = y;
                            }
                            else if (selected != -1 && contents.get(selected).isBottom(x, y))
                            {
                                state = BOTTOM;
                                fromX = x;
                                fromY = y;
                            }
                            else
                            {
                                // A press away from the edges hit-tests again and may pick another
                                // item while flags on other items stay set. A miss returns to IDLE
                                // and finishes the action mode, whose onDestroyActionMode also
                                // resets state and selected.
                                selected = contents.find(x, y);
                                if (selected > -1)
                                {
                                    fromX = x;
                                    fromY = y;
                                    state = SELECTED;
                                } else
                                {
                                    state = IDLE;
                                    if (actionMode != null)
                                        actionMode.finish();
                                }

                                drawContents(true);
                            }
                            break;
                    }
                } else
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // detect move
                    if (!moving &&  (Math.abs(x - fromX) > DELTA || Math.abs(y - fromY) > DELTA))
                    {
                        moving = true;
                        fromX = x;
                        fromY = y;
                    } else
                    if (moving && selected != -1 && !contents.get(selected).getLock())
                    {
                        switch (state)
                        {
                            // Two passes over the primary item and every flagged item. The first
                            // calls move with false and returns from the whole event on any false
                            // result, so the second pass, with true, runs only when every check
                            // passed. On that early return fromX/fromY are not rebased, so the
                            // next event tries again with the larger accumulated delta.
                            case SELECTED:
                                // check impact with other
                                for (int i = 0; i < contents.size(); i++)
                                {
                                    if ((i == selected || contents.get(i).getSelected()) && !contents.get(i).move(page, x - fromX, y - fromY, false))
                                        return false;
                                }
                                for (int i = 0; i < contents.size(); i++)
                                {
                                    if (i == selected ||
                                            contents.get(i).getSelected())
                                        contents.get(i).move(page, x - fromX, y - fromY, true);
                                }
                                // Rebasing comes before snapping, so the small snap shift is not
                                // fed back into the next delta. Only the primary item is snapped;
                                // flagged companions keep the raw delta.
                                fromX = x;
                                fromY = y;
                                snap();
                                drawContents(true);
                                break;

                            // Edge drags apply only when the primary item is not flagged for
                            // multi-selection. If moveLeft returns false, fromX is kept, so the
                            // delta keeps growing until a step succeeds.
                            case LEFT:
                                if (!contents.get(selected).getSelected() && contents.get(selected).moveLeft(page, x - fromX))
                                {
                                    fromX = x;
                                    fromY = y;
                                    snap();
                                    drawContents(true);
                                }
                                break;

                            case TOP:
                                if (!contents.get(selected).getSelected() && contents.get(selected).moveTop(page, y - fromY))
                                {
                                    fromX = x;
                                    fromY = y;
                                    snap();
                                    drawContents(true);
                                }
                                break;

                            case RIGHT:
                                if (!contents.get(selected).getSelected() && contents.get(selected).moveRight(page, x - fromX))
                                {
                                    fromX = x;
                                    fromY = y;
                                    snap();
                                    drawContents(true);
                                }
                                break;

                            case BOTTOM:
                                if (!contents.get(selected).getSelected() && contents.get(selected).moveBottom(page, y - fromY))
                                {
                                    fromX = x;
                                    fromY = y;
                                    snap();
                                    drawContents(true);
                                }
                                break;
                        }
                    }
                } else
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Release always returns to SELECTED and ends any drag, then redraws without
                    // guide lines.
                    state = SELECTED;
                    moving = false;

                    drawContents(false);
                }
                // Returning false leaves the event to the view's own handling, which the
                // long-press listener depends on.
                return false;
            }
        });
    }

    /**
     * Aligns the primary item's rect with the edges of every other item in index order, using the
     * current state to decide whether the whole rect shifts or a single edge moves; a later item
     * can override an earlier match.
     */
    private void snap()
    {
        Rect content = contents.get(selected).getRect();

        for (int i = 0; i < contents.size(); i++)
        {
            if (i != selected)
            {
                Rect rect = contents.get(i).getRect();

                final int margin = SNAP;

                switch (state)
                {
                    // snap horizontally and vertically
                    case SELECTED:
                    {
                        // Whole-item snap. Each match shifts both sides by the gap so the size is
                        // kept, and the checks run in sequence, so a later match can undo an
                        // earlier one. Example: content.left 102 and rect.left 100 gives delta 2,
                        // so left becomes 100 and right also moves 2 to the left.
                        if (Math.abs(content.left - rect.left) < margin)
                        {
                            int delta = content.left - rect.left;
                            content.left -= delta;
                            content.right -= delta;
                        }
                        if (Math.abs(content.left - rect.right) < margin)
                        {
                            int delta = content.left - rect.right;
                            content.left -= delta;
                            content.right -= delta;
                        }
                        if (Math.abs(content.right - rect.right) < margin)
                        {
                            int delta = content.right - rect.right;
                            content.left -= delta;
                            content.right -= delta;
                        }
                        if (Math.abs(content.right - rect.left) < margin)
                        {
                            int delta = content.right - rect.left;
                            content.left -= delta;
                            content.right -= delta;
                        }

                        // Same sequence on the vertical axis, shifting top and bottom together.
                        if (Math.abs(content.top - rect.top) < margin)
                        {
                            int delta = content.top - rect.top;
                            content.top -= delta;
                            content.bottom -= delta;
                        }
                        if (Math.abs(content.top - rect.bottom) < margin)
                        {
                            int delta = content.top - rect.bottom;
                            content.top -= delta;
                            content.bottom -= delta;
                        }
                        if (Math.abs(content.bottom - rect.bottom) < margin)
                        {
                            int delta = content.bottom - rect.bottom;
                            content.top -= delta;
                            content.bottom -= delta;
                        }
                        if (Math.abs(content.bottom - rect.top) < margin)
                        {
                            int delta = content.bottom - rect.top;
                            content.top -= delta;
                            content.bottom -= delta;
                        }
                        break;
                    }

                    // snap left side to left or right side of other
                    case LEFT:
                    {
                        // Edge snap changes only the dragged side, so the size changes. Because of
                        // the else-if, a match with the same side wins over the opposite side.
                        // Example: left 198 against another item with left 50 and right 200 fails
                        // the first test, passes the second, and left becomes 200.
                        if (Math.abs(content.left - rect.left) < margin)
                            content.left = rect.left;
                        else if (Math.abs(content.left - rect.right) < margin)
                            content.left = rect.right;
                        break;
                    }

                    // snap top side to top or bottom side of other
                    case TOP:
                    {
                        if (Math.abs(content.top - rect.top) < margin)
                            content.top = rect.top;
                        else if (Math.abs(content.top - rect.bottom) < margin)
                            content.top = rect.bottom;
                        break;
                    }

                    // snap right side to right or left side of other
                    case RIGHT:
                    {
                        if (Math.abs(content.right - rect.right) < margin)
                            content.right = rect.right;
                        else if (Math.abs(content.right - rect.left) < margin)
                            content.right = rect.left;
                        break;
                    }

                    // Snaps the bottom edge to the other item's bottom first, or else to its top,
                    // as the other edge cases do.
                    case BOTTOM:
                    {
                        if (Math.abs(content.bottom - rect.bottom) < margin)
                            content.bottom = rect.bottom;
                        else if (Math.abs(content.bottom - rect.top) < margin)
                            content.bottom = rect.top;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole picture on each call: background pattern, items, handles, optional guide
     * lines, then it pushes the bitmap to the view and refreshes the menu state. Nothing happens
     * once onDestroy has set bitmap to null.
     */
    private void drawContents(boolean duringMove)
    {
        if (bitmap != null)
        {
            Canvas canvas = new Canvas(bitmap);

            AlphaPatternDrawable alphaPattern = new AlphaPatternDrawable(20);
            alphaPattern.setBounds(0, 0, width, height);
            alphaPattern.draw(canvas);

            // deselect all 
            if (state == IDLE)
            {
                for (int i = 0; i < contents.size(); i++)
                    contents.get(i).setSelected(false);
            }

            // draw bottom objects first
            for (int i = contents.size() - 1; i >= 0; i--)
                contents.get(i).draw(canvas, graphicPath, this);
            
            // draw handles for selected objects later
            for (int i = contents.size() - 1; i >= 0; i--)
            {
                if (i == selected || contents.get(i).getSelected())
                    contents.get(i).drawHandles(canvas, density, contents.get(i).getSelected());
            }

            // Guide lines are drawn only during a press or drag and use exact equality, so they
            // show only once snap() has made edges meet.
            if (duringMove && selected != -1)
            {
                Rect content = contents.get(selected).getRect();

                // detect if there are content objects vertically or horizontally aligned
                boolean alignedBottom = false;
                boolean alignedTop = false;
                boolean alignedLeft = false;
                boolean alignedRight = false;

                for (int i = 0; i < contents.size(); i++)
                {
                    if (i != selected)
                    {
                        Rect rect = contents.get(i).getRect();

                        // check either left or right
                        if (content.left == rect.left || content.left == rect.right)
                            alignedLeft = true;
                        if (content.right == rect.left || content.right == rect.right)
                            alignedRight = true;
                        if (content.top == rect.top || content.top == rect.bottom)
                            alignedTop = true;
                        if (content.bottom == rect.top || content.bottom == rect.bottom)
                            alignedBottom = true;

                        if (alignedLeft)
                            canvas.drawLine(content.left, 0, content.left, bitmap.getHeight(), guideLinePaint);
                        if (alignedRight)
                            canvas.drawLine(content.right, 0, content.right, bitmap.getHeight(), guideLinePaint);

                        if (alignedTop)
                            canvas.drawLine(0, content.top, bitmap.getWidth(), content.top, guideLinePaint);
                        if (alignedBottom)
                            canvas.drawLine(0, content.bottom, bitmap.getWidth(), content.bottom, guideLinePaint);
                    }
                }
            }

            // The bitmap is handed to the view again after each repaint.
            image.setImageBitmap(bitmap);
            
            if (editMenuItem != null)
            {
                // enable edit only if file open and selected object
                editMenuItem.setEnabled(filename != null && selected != -1);
                // An alpha of 130 dims the icon of a disabled item and 255 shows it fully.
                editMenuItem.getIcon().setAlpha(filename != null && selected != -1 ? 255 : 130);
            }
            
            if (addMenuItem != null)
            {
                // Adding items needs an open file, so it is enabled only when filename is set.
                addMenuItem.setEnabled(filename != null);
                addMenuItem.getIcon().setAlpha(filename != null ? 255 : 130);
            }
        }
    }

    /**
     * Resets to an empty, unnamed page without saving. requireNonNull throws a
     * NullPointerException if there is no support action bar.
     */
    public void clear()
    {
        contents.clear();
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(null);
        filename = null;
        changed = false;
        selected = -1;
        drawContents(false);
    }
    
    /**
     * Loads a file, then adopts the page size stored in it. If contents.open throws, nothing after
     * it runs, the exception is ignored, and the previous filename, subtitle and bitmap stay.
     */
    public void open(String file)
    {
        try
        {
            contents.open(file);
            Objects.requireNonNull(getSupportActionBar()).setSubtitle(Utils.extractFilename(file));
            filename = file;
            changed = false;
            selected = -1;
            width = contents.width();
            height = contents.height();

            // The old bitmap is detached from the view before it is recycled, so the view never
            // holds a recycled bitmap; the page and a new bitmap then take the file's size.
            image.setImageBitmap(null);
            page.set(0, 0, width, height);
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.setImageBitmap(bitmap);
            drawContents(false);
        } catch (Exception ignored) { }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up navigation: with unsaved changes the user is asked, a yes saves first, and either
            // answer returns to the main activity, so a no discards the changes.
            case android.R.id.home:
            {
                if (filename != null && changed)
                    new AlertBox(this, "Save file", "Are you sure?", new AlertBox.Callback()
                    {
                        @Override
                        public void response(boolean result)
                        {
                            if (result)
                                contents.save(filename);

                            Utils.restartMainActivity(GraphicsActivity.this);
                        }
                    });
                else
                    Utils.restartMainActivity(this);
                break;
            }
                
            case R.id.layer_edit:
            {
                // Editing needs an open file, no running action mode and a picked item. The dialog
                // callback redraws in both cases but sets changed only when the result is true.
                if (filename != null && actionMode == null && selected > -1)
                {
                    PropertiesDialog dlg = new PropertiesDialog(nsdHelper, contents, selected, new PropertiesDialog.Callback()
                    {
                        @Override
                        public void result(boolean result)
                        {
                            if (result)
                            {
                                drawContents(false);
                                changed = true;
                            } else
                                drawContents(false);
                        }
                    });
                    dlg.show(getSupportFragmentManager(), "PropertiesDialog");
                }
                break;
            }

            case R.id.layer_add:
            {
                if (filename != null && actionMode == null)
                {
                    // The new item is appended, moved from the last index to index 0, and selected
                    // as index 0, so drawContents paints it on top of the others.
                    Content content = new Content(contents.size());
                    contents.add(content);
                    contents.move(contents.size()-1, 0);
                    state = SELECTED;
                    selected = 0;
                    changed = true;
                    drawContents(false);
                }
                break;
            }

            case R.id.file_open:
            {
                // With unsaved changes the file chooser opens only inside the prompt's callback,
                // so it appears after the answer. The chooser is limited to .xml files and starts
                // in graphicPath.
                if (filename != null && changed)
                {
                    new AlertBox(this, "Save file", "Are you sure?", new AlertBox.Callback()
                    {
                        @Override
                        public void response(boolean result)
                        {
                            if (result)
                                contents.save(filename);

                            OpenDialog dlg = new OpenDialog(GraphicsActivity.this,
                                null,
                                null, new String[]{".xml"},
                                new OpenDialog.SelectedCallback()
                                {
                                    public void onSelect(String path)
                                    {
                                        open(path);
                                    }
                                });
                            dlg.Default_File_Name = null;
                            dlg.chooseFile(graphicPath);
                        }
                    });

                } else
                {
                    // Without unsaved changes the chooser opens at once with the same filter, and
                    // the chosen path goes to open().
                    OpenDialog dlg = new OpenDialog(this,
                        null,
                        null, new String[]{".xml"},
                        new OpenDialog.SelectedCallback()
                        {
                            public void onSelect(String path)
                            {
                                open(path);
                            }
                        });
                    dlg.Default_File_Name = null;
                    dlg.chooseFile(graphicPath);
                }
                break;
            }

            case R.id.file_new:
            {
                // Creating a file also asks about unsaved changes first, then asks for a name.
                if (filename != null && changed)
                {
                    new AlertBox(this, "Save file", "Are you sure?", new AlertBox.Callback()
                    {
                        @Override
                        public void response(boolean result)
                        {
                            if (result)
                                contents.save(filename);

                            new InputDialog(GraphicsActivity.this, "New file", new InputDialog.Callback()
                            {
                                @Override
                                public void response(String value)
                                {
                                    if (value != null)
                                    {
                                        // The name is joined to graphicPath, and .xml is appended
                                        // unless the path already contains .xml anywhere: "logo"
                                        // becomes graphicPath/logo.xml, while "a.xml.bak" is left
                                        // as it is.
                                        String pathname = graphicPath + File.separator + value;

                                        if (!pathname.contains(".xml"))
                                            pathname += ".xml";

                                        // An existing file is never overwritten. Otherwise an
                                        // empty file is created and opened, which also resets the
                                        // page size from it.
                                        if (!Utils.exists(pathname))
                                        {
                                            Utils.createFile(pathname);
                                            open(pathname);
                                        }
                                        else
                                            UiThread.snackbar(GraphicsActivity.this, "File already exists");
                                    }
                                }
                            });
                        }
                    });
                }
                else
                new InputDialog(GraphicsActivity.this, "New file", new InputDialog.Callback()
                {
                    @Override
                    public void response(String value)
                    {
                        if (value != null)
                        {
                            String pathname = graphicPath + File.separator + value;

                            if (!pathname.contains(".xml"))
                                pathname += ".xml";

                            if (!Utils.exists(pathname))
                            {
                                Utils.createFile(pathname);
                                open(pathname);
                            }
                            else
                                UiThread.snackbar(GraphicsActivity.this, "File already exists");
                        }
                    }
                });

                break;
            }

            case R.id.file_close:
            {
                // Closing with unsaved changes clears the page only after a yes, and it saves
                // first; a no leaves the file open and unsaved.
                if (filename != null && changed)
                {
                    new AlertBox(this, "Save file", "Are you sure?", new AlertBox.Callback()
                    {
                        @Override
                        public void response(boolean result)
                        {
                            if (result)
                            {
                                UiThread.snackbar(GraphicsActivity.this, "Saving file...");
                                contents.save(filename);
                                clear();
                            }
                        }
                    });
                } else
                    clear();

                break;
            }

            case R.id.file_save:
            {
                // Saving does nothing unless a file is open and something changed, and it clears
                // the change flag.
                if (filename != null && changed)
                {
                    UiThread.snackbar(GraphicsActivity.this, "Saving file...");
                    contents.save(filename);
                    changed = false;
                }
                break;
            }

            case R.id.file_save_as:
            {
                // Save as writes the current items to a new file, then opens it so that filename,
                // subtitle and changed follow the new path. The previously open file is not
                // written, and existing names are refused.
                if (filename != null)
                {
                    new InputDialog(GraphicsActivity.this, "Save file as", new InputDialog.Callback()
                    {
                        @Override
                        public void response(String value)
                        {
                            if (value != null)
                            {
                                String pathname = graphicPath + File.separator + value;

                                if (!pathname.contains(".xml"))
                                    pathname += ".xml";

                                if (!Utils.exists(pathname))
                                {
                                    UiThread.snackbar(GraphicsActivity.this, "Saving file...");
                                    Utils.createFile(pathname);
                                    contents.save(pathname);
                                    open(pathname);
                                }
                                else
                                    UiThread.snackbar(GraphicsActivity.this, "File already exists");
                            }
                        }
                    });
                }
                break;
            }
        }

        // The superclass also receives every item, including ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Edit and add items are cached so drawContents can enable or dim them; they stay null
        // until the menu is created, hence the null checks there.
        getMenuInflater().inflate(R.menu.graphics, menu);
        editMenuItem = menu.findItem(R.id.layer_edit);
        addMenuItem = menu.findItem(R.id.layer_add);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Repaint on resume so the view shows the current bitmap and the menu state is refreshed.
        drawContents(false);
    }

    @Override
    protected void onStop()
    {
        // Nothing is added here beyond the superclass call.
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Setting bitmap to null after recycling makes any later drawContents call do nothing.
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }

        // The helper exists only when NSD was enabled at creation.
        if (nsdHelper != null)
        {
            nsdHelper.close();
            nsdHelper = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves like Up: ask about unsaved changes, save on yes, then return to the main
        // activity.
        if (filename != null && changed)
        {
            new AlertBox(this, "Save file", "Are you sure?", new AlertBox.Callback()
            {
                @Override
                public void response(boolean result)
                {
                    if (result)
                        contents.save(filename);

                    Utils.restartMainActivity(GraphicsActivity.this);
                }
            });
        }
        else
            Utils.restartMainActivity(this);
    }

    /**
     * Callback for the contextual action mode that the long press starts on the multi-selection.
     */
    class ActionBarCallBack implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Refreshes the count title; returning false tells the framework the menu was not
            // updated.
            mode.setTitle(contents.countSelected() + " selected");
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Cut and delete differ only in the flag passed to cut, and copy does not mark the
            // file changed. Paste also drops the primary pick. Every action finishes the mode,
            // which triggers onDestroyActionMode.
            switch (item.getItemId())
            {
                case R.id.item_cut:
                    contents.cut(true);
                    changed = true;
                    actionMode.finish();
                    break;

                case R.id.item_delete:
                    contents.cut(false);
                    changed = true;
                    actionMode.finish();
                    break;

                case R.id.item_copy:
                    contents.copy();
                    actionMode.finish();
                    break;

                case R.id.item_paste:
                    contents.paste();
                    changed = true;
                    selected = -1;
                    actionMode.finish();
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Setting IDLE before drawContents makes it clear every selected flag. actionMode is
            // set to null last, so the next long press starts a new mode.
            state = IDLE;
            selected = -1;
            drawContents(false);
            actionMode = null;
        }
    }
}
