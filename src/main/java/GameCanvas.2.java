import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    // Menu item lists
    private static int[] menuItemsA = {144, 145, 146, 149};
    private static int[] menuItemsB = {144, 145, 150, 152, 146, 149};
    private static int[] menuItemsAlt = {144, 145, 150, 146, 149};
    private static int[] menuTextIds = {37, 45, 50, 147, 148};

    private static int slotCount;
    private static boolean attackPending;

    // Engine state
    static Graphics screenGraphics;
    static byte[] flagBytes;
    private static byte[] keyState;
    static boolean paused;
    private static long frameStamp;
    private static boolean running;
    private static int frameCounter;
    static int frameDelta2;
    private static long lastFrameTime2;
    private static long animTime;       // accumulated frame time

    // Navigation
    private static int screenId;        // current screen id
    private static int previousScreen;  // previous screen id (used for back-navigation)
    private static int prevKeyRight;    // return-to screen used by returnToScreen()
    private static byte prevKeyCode;
    static boolean needsRedraw2;
    private static boolean shown;
    private static boolean prevTapPending; // latched shown
    private static boolean needsRedraw;
    private static boolean inMenu;

    private static int animOffset;
    private static boolean blinkVisible;

    // Menu state
    private static int[] selectionIndex;
    private static boolean bootPending;
    private static boolean menuActive;
    private static boolean[] changed;
    private static int[] itemCounts2;
    private static int menuIndex;
    static byte[] buttons;
    static int gameMode;
    private static boolean bonusMode;
    static boolean paused2;
    static int[] scores;
    private static int[][] itemTable;
    private static byte[][][] levelGoals;
    private static byte[] scale;
    private static int[] paletteValues;
    private static byte[][] animTable;
    private static byte[] loadout;
    private static int[][] choices;
    private static boolean flagB;
    private static boolean useAltLabel;
    private static int completionPercent;
    private static int[] pendingValues;
    private static byte[][] buildingSlots;
    private static int[][] bestScores;
    private static int gold;
    private static int food;
    static Sprite[] sprites;
    private static int[] dataBuffer;
    private static Sprite[] fonts;
    private static int brakeTime;
    private static boolean braking;
    private static int fadeStep;
    private static int stepIndex;
    static int x;
    static int y;
    static int[] dataTable;
    static short[] shortData;
    static int[] valueTable;
    static Actor player;
    private static int cheatStep;
    private static boolean cheatMode;
    private static int firstVisible;
    private static boolean allowMore;
    private static int eventCode;
    private static boolean hardMode;
    private static int chosenSlot;
    private static int bestScore;
    private static int lastKey;

    // Pointer state
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static int listBottom;

    // Game (per-frame tick) and keys
    public final void paint(Graphics g)
    {
        // When not running or paused, the frame stamp is not updated either, so the first frame
        // after resuming measures the whole pause. The clamp below limits that delta.
        if (!running || paused) return;

        // shown is latched for one frame and then cleared, so it must be set again each frame to
        // stay visible.
        prevTapPending = shown;
        shown = false;

        frameStamp = System.currentTimeMillis();
        frameDelta2 = (int)(frameStamp - lastFrameTime2);
        lastFrameTime2 = frameStamp;
        // A long stall counts as at most 819 ms of animation time. For example, a 2000 ms gap adds
        // only 819 to animTime.
        if (frameDelta2 > 819)
        {
            frameDelta2 = 819; // clamp long frames
        }
        animTime += frameDelta2;
        frameCounter++;


        try
        {
            screenGraphics = g;
            updateFrame();
        }
        catch (Exception localException) { }

        System.currentTimeMillis();


        long freeMemory = Runtime.getRuntime().freeMemory();


        // Collects garbage whenever free heap drops below 1,000,000 bytes, once per frame at most.
        if (freeMemory < 1000000L) // free heap below 1 MB
        {
            System.gc();
        }


        // Per-button state lives in keyState: 0 is up, a positive value counts frames held, and a
        // negative value marks a release to be seen once. flagBytes is copied before the update,
        // so game logic reads this frame's state while keyState moves on to the next.
        for (int i = 0; i < 20; i++)
        {
            flagBytes[i] = keyState[i];
            if (keyState[i] == 0) continue;

            if (keyState[i] < 0)
            {
                // released key: clear it
                keyState[i] = 0;
                continue;
            }

            // The count stops at 126, so the byte never passes 127 and wraps. A soft key pressed
            // with value 1 becomes 2 and is then negated to -2, so the next snapshot shows -2 and
            // the slot is then cleared to 0.
            if (keyState[i] < 126) // count held frames
            {
                keyState[i]++;
                if (i >= 18) // soft keys (indices 18, 19) are released after one frame
                    keyState[i] = (byte)-keyState[i];
            }
        }

        // soft key labels and their touch areas
        softKeys:
        {
            if (screenId != 50 && screenId != 53 && screenId != 14 && screenId != 16 && screenId != 1
                    && screenId != 2 && screenId != 12 && screenId != 15 && screenId != 13 && screenId != 42
                    && screenId != 41 && screenId != 51 && screenId != 52 && screenId != 54 && screenId != 17
                    && screenId != 46 && screenId != 39 && screenId != 40 && screenId != 48)
            {
                if (screenId != 18 && screenId != 35 && screenId != 23 && screenId != 28 && screenId != 30
                        && screenId != 31 && screenId != 26 && screenId != 27 && screenId != 48 && screenId != 22
                        && screenId != 44 && screenId != 45 && screenId != 36 && screenId != 37 && screenId != 38
                        && screenId != 6 && screenId != 19 && screenId != 20 && screenId != 47)
                {
                    if (screenId == 49)
                    {
                        drawScoreLabels(0, -1);
                    }
                    else
                    {
                        drawScoreLabels(1, -1);
                    }
                    // A left soft key tap skips the right soft key check, so one tap never fires
                    // both.
                    if(hitTestAndConsume(0, 300, 60, 20)){
                        pressKey(-6);
                        keyReleased(-6);
                        break softKeys;
                    }
                }
                if (screenId != 41 && screenId != 36 && screenId != 37 && screenId != 38 && screenId != 6
                        && screenId != 49)
                {
                    // On screen 22 the right label depends on where it was entered from (screen 41
                    // or not).
                    if (screenId == 22)
                    {
                        if (previousScreen == 41)
                        {
                            drawScoreLabels(-1, 335);
                        }
                        else
                        {
                            drawScoreLabels(-1, 347);
                        }
                    }
                    else if (screenId == 48)
                    {
                        drawScoreLabels(-1, 335);
                    }
                    else
                    {
                        drawScoreLabels(-1, 2);
                    }
                    if(hitTestAndConsume(180, 300, 60, 20)){
                        pressKey(-7);
                        keyReleased(-7);
                    }
                }
            }
        }

        // touch input per screen
        switch (screenId)
        {
            case 6:
            {
                System.out.println("IGP Status");
                break;
            }
            case 11:
            {
                if(hitTestAndConsume(92, 55, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    animOffset = 0;
                }else if(hitTestAndConsume(92, 80, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    animOffset = 1;
                }else if(hitTestAndConsume(92, 105, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    animOffset = 2;
                }else if(hitTestAndConsume(92, 130, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    animOffset = 3;
                }else if(hitTestAndConsume(92, 155, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    animOffset = 4;
                }else if(hitTestAndConsume(92, 180, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    animOffset = 5;
                }

                // This screen requests a redraw every frame, tapped or not.
                needsRedraw2 = true;
                break;
            }
            case 14:
            {
                if(isPointerInside(33, 158, 174, 18)){
                    selectionIndex[0]= 0;
                }else if(isPointerInside(33, 183, 174, 18)){
                    selectionIndex[0]= 1;
                }

                if(hitTestAndConsume(33, 158, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[0]= 0;
                }else if(hitTestAndConsume(33, 183, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[0]= 1;
                }
                // Clearing the release point stops the same release from matching a row again on
                // the next frame.
                releaseX= -1;
                releaseY= -1;
                changed[0] = true;
                break;
            }
            case 15:
            {
                if(hitTestAndConsume(0, 0, 240, 320)){
                    pressKey(-5);
                    keyReleased(-5);
                }
                break;
            }
            case 16:
            {
                int[] optionsMenu1;

                if (hardMode && InputHandler.isSupported())
                {
                    optionsMenu1 = menuItemsB;
                }
                else
                {
                    if (InputHandler.isSupported())
                        optionsMenu1 = menuItemsAlt;
                    else
                        optionsMenu1 = menuItemsA;
                }

                // The tap branch presses select; the pointer-inside branch only moves the
                // highlight.
                for (int i = 0; i < optionsMenu1.length; i++)
                {
                    // Rows are 25 px apart and 18 px tall, centred on 100 + i*25; for example, row
                    // 2 spans y 142 to 160. The row count follows the same list choice as above.
                    if(hitTestAndConsume(33, 100 + i * 25 - 8, 174, 18)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[0]= i;
                        changed[0] = true;
                        break;
                    }else if(isPointerInside(33, 100 + i * 25 - 8, 174, 18)){
                        selectionIndex[0]= i;
                        changed[0] = true;
                        break;
                    }
                }

                // Feeds five digit keys in a row. Each one is released at once, so a later press
                // never negates the earlier ones: all five show as released in the same snapshot,
                // and only lastKey (51) keeps the order.
                if(hitTestAndConsume(0, 0, 60, 40)){
                    pressKey(50);
                    keyReleased(50);
                    pressKey(49);
                    keyReleased(49);
                    pressKey(54);
                    keyReleased(54);
                    pressKey(56);
                    keyReleased(56);
                    pressKey(51);
                    keyReleased(51);
                }
                break;
            }
            case 17:
            {
                if(isPointerInside(33, 117, 174, 18)){
                    selectionIndex[1]= 0;
                }else if(isPointerInside(33, 142, 174, 18)){
                    selectionIndex[1]= 1;
                }

                if(hitTestAndConsume(33, 117, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[1]= 0;
                }else if(hitTestAndConsume(33, 142, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[1]= 1;
                }

                changed[1] = true;
                break;
            }
            case 18:
            {
                for (int i = 0; i < menuTextIds.length; i++)
                {
                    if(hitTestAndConsume(33, 94 + i * 25 - 8, 174, 18)){
                        // With allowMore, rows from index 2 on select the entry one further down,
                        // so entry 2 is never chosen by touch. For example, row 2 selects 3, and
                        // the last row (i = 4) leaves the selection unchanged while still marking
                        // it and pressing select.
                        if (i < 2 || !allowMore)
                        {
                            selectionIndex[1] = i;
                        }
                        else
                        {
                            if (i < menuTextIds.length - 1)
                            {
                                selectionIndex[1] = i + 1;
                            }
                        }
                        changed[1] = true;
                        pressKey(-5);
                        keyReleased(-5);
                        break;
                    }else if(isPointerInside(33, 94 + i * 25 - 8, 174, 18)){
                        if (i < 2 || !allowMore)
                        {
                            selectionIndex[1] = i;
                        }
                        else
                        {
                            if (i < menuTextIds.length - 1)
                            {
                                selectionIndex[1] = i + 1;
                            }
                        }
                        changed[1] = true;
                        break;
                    }
                }
                break;
            }
            case 19:
            {
                if(hitTestAndConsume(0, 0, 120, 300)){
                    pressKey(-3);
                    keyReleased(-3);
                }else if(hitTestAndConsume(121, 0, 120, 300)){
                    pressKey(-4);
                    keyReleased(-4);
                }
                break;
            }
            case 20:
            {
                if(hitTestAndConsume(0, 0, 240, 290)){
                    pressKey(-2);
                    keyReleased(-2);
                }
                break;
            }
            case 22:
            case 48: {
                if(hitTestAndConsume(0, 0, 240, 290)){
                    pressKey(-6);
                    keyReleased(-6);
                }
                break;
            }
            case 23:
            {
                for (int i = 0; i < GameData.listEntries.length; i++) // for each selection menu item
                {
                    if(hitTestAndConsume(33, 59 + i * 25 - 9, 174, 18)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[menuIndex] = i;
                        changed[menuIndex] = true;
                        break;
                    }else if(isPointerInside(33, 59 + i * 25 - 9, 174, 18)){
                        selectionIndex[menuIndex] = i;
                        changed[menuIndex] = true;
                        break;
                    }
                }
                break;
            }
            case 26:
            {
                checkBackButton(34, 208, 38);

                if(hitTestAndConsume(0, 85, 240, 175)){
                    pressKey(-5);
                    keyReleased(-5);
                }
                break;
            }
            case 27:
            {
                for (int i = 0; i < 4; i++)
                {
                    // Four visible cells starting at x 52 and 34 px apart; the index is offset by
                    // firstVisible. Tapping the selected cell confirms, and any other cell only
                    // selects it.
                    if(hitTestAndConsume(51 + i * 34 + 1, 41, 32, 34)){
                        if (selectionIndex[menuIndex] == i + firstVisible)
                        {
                            pressKey(-5);
                            keyReleased(-5);
                        }
                        else
                        {
                            selectionIndex[menuIndex] = i + firstVisible;
                        }
                        changed[menuIndex] = true;
                        break;
                    }else if(isPointerInside(51 + i * 34 + 1, 41, 32, 34)){
                        selectionIndex[menuIndex] = i + firstVisible;
                        changed[menuIndex] = true;
                    }
                }
                checkBackButton(34, 208, 57);
                break;
            }
            case 28:
            {
                if (!attackPending)
                {
                    checkBackButton(34, 208, 122);

                    if(hitTestAndConsume(50, 230, 140, 120)){
                        pressKey(-5);
                        keyReleased(-5);
                    }

                    int tempY = 165;
                    // The second list is stored at menuIndex + 1, so menuIndex must be below 9 on
                    // this screen. Rows start at y 165 and are 24 px apart.
                    for (int j = 0; j < choices[selectionIndex[menuIndex]].length; j++)
                    {
                        if(hitTestAndConsume(205, tempY, 26, 26)){
                            if (selectionIndex[menuIndex + 1] == j)
                            {
                                pressKey(-5);
                                keyReleased(-5);
                            }
                            selectionIndex[menuIndex + 1] = j;
                            break;
                        }
                        tempY += 24;
                    }

                    for (int k = 0; k < 6; k++)
                    {
                        if(hitTestAndConsume(40 + k * 27, 110, 27, 27)){
                            selectionIndex[menuIndex] = k;
                            changed[menuIndex] = true;
                            break;
                        }
                    }
                }
                else
                {
                    for (int k = 0; k < 2; k++)
                    {
                        if(hitTestAndConsume(80, 195 + k * 15, 80, 15)){
                            pressKey(-5);
                            keyReleased(-5);
                            break;
                        }
                    }
                }
                break;
            }
            case 30:
            {
                checkBackButton(30, 210, 138);
                for (int k = 0; k < 5; k++)
                {

                    if(hitTestAndConsume(50 + k * 28, 125, 28, 32)){
                        // The test only holds for k == 0, so tapping the first cell confirms. Any
                        // other cell advances the selection by k, wrapping at 9; for example, a
                        // selection of 7 and k = 3 gives 10 % 9 = 1.
                        if (selectionIndex[menuIndex] == k + selectionIndex[menuIndex])
                        {
                            pressKey(-5);
                            keyReleased(-5);
                        }
                        else
                        {
                            selectionIndex[menuIndex] = (k + selectionIndex[menuIndex]) % 9;
                        }
                        changed[menuIndex] = true;
                        break;
                    }
                }
                break;
            }
            case 31:
            {
                if (!attackPending)
                {
                    for (int l = 0; l < 4; l++)
                    {
                        if(hitTestAndConsume(3, (110 + l * 22 + 5), 234, 21)){
                            if (selectionIndex[menuIndex] == l)
                            {
                                pressKey(-5);
                                keyReleased(-5);
                            }
                            else
                            {
                                selectionIndex[menuIndex] = l;
                            }
                            // The tapped row is written into the loadout of chosenSlot whether or
                            // not it confirms.
                            loadout[chosenSlot] = (byte)l;
                            changed[menuIndex] = true;
                            break;
                        }else if(isReleaseInside(3, (110 + l * 22 + 5), 234, 21) && chosenSlot != 0){
                            String slotName;
                            if (l == 0)
                            {
                                slotName = GameUtil.getText(248);
                            }
                            else
                            {
                                slotName = GameUtil.getText(itemTable[chosenSlot][l]);
                            }
                            screenGraphics.setColor(0);
                            screenGraphics.setClip(41, 114 + l * 22, 90, 23);
                            screenGraphics.fillRect(41, 111, 126, 202);
                            sprites[38].drawFrame(screenGraphics, 11, 41, 135 + l * 22, 0);
                            // Anchor 20 is TOP|LEFT.
                            drawString(slotName, 0, 43, 120 + l * 22, 20);
                            changed[menuIndex] = true;
                        }
                    }
                }
                else
                {
                    for (int k = 0; k < 2; k++)
                    {
                        if(hitTestAndConsume(90, 156 + k * 15, 80, 15)){
                            pressKey(-5);
                            keyReleased(-5);
                            break;
                        }
                    }
                }

                break;
            }
            case 32:
            {
                checkBackButton(34, 208, 89);
                break;
            }
            case 34:
            {
                for (int i = 0; i < GameData.cards.length; i++)
                {
                    // Cells start 43 px apart but are 48 px wide, so neighbours overlap by 5 px.
                    // The loop breaks on the first hit, so the lower index wins in the overlap.
                    if(hitTestAndConsume(24 + i * 43 - 24, 59, 48, 74)){
                        if (selectionIndex[menuIndex] == i)
                        {
                            pressKey(-5);
                            keyReleased(-5);
                        }
                        else
                        {
                            selectionIndex[menuIndex] = i;
                        }
                        changed[menuIndex] = true;
                        break;
                    }
                }
                checkBackButton(34, 208, 132);
                break;
            }
            case 35:
            {
                for (int k = 0; k < 2; k++)
                {
                    if(hitTestAndConsume(33, 125 + k * 25 - 8, 174, 18)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[2] = k;
                        changed[2] = true;
                        break;
                    }else if(isPointerInside(33, 125 + k * 25 - 8, 174, 18)){
                        selectionIndex[2] = k;
                        changed[2] = true;
                        break;
                    }
                }
                break;
            }
            case 36:
            case 37:
            case 38:
            {
                // Anchor 17 is HCENTER|TOP, centring the text on x 120.
                drawStringById(295, 0, 120, 305, 17);
                if(hitTestAndConsume(0, 0, 240, 320)){
                    pressKey(-5);
                    keyReleased(-5);
                }
                break;
            }
            case 41:
            {
                if(hitTestAndConsume(0, 0, 240, 320)){
                    pressKey(-6);
                    keyReleased(-6);
                }
                break;
            }
            case 44:
            {
                for (int j1 = 0; j1 < 7; j1++)
                {
                    if(hitTestAndConsume(33, 102 + j1 * 25 - 14, 174, 18)){
                        selectionIndex[0] = j1;
                        pressKey(-5);
                        keyReleased(-5);
                        changed[0] = true;
                        break;
                    }else if(isPointerInside(33, 102 + j1 * 25 - 14, 174, 18)){
                        selectionIndex[0] = j1;
                        changed[0] = true;
                        break;
                    }
                }
                break;
            }
            case 45:
            case 46:
            {
                for (int k1 = 0; k1 < 2; k1++)
                {
                    if(hitTestAndConsume(35, listBottom + k1 * 25, 175, 20)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[1] = k1;
                        changed[1] = true;
                        break;
                    }else if(isPointerInside(35, listBottom + k1 * 25, 175, 20)){
                        selectionIndex[1] = k1;
                        changed[1] = true;
                        break;
                    }
                }
                break;
            }
            case 50:
            {
                // Presses on this screen go through pressKey without a release, so the button
                // stays held until another press negates it. pressX/pressY are reset at the end of
                // every paint, so each press is read once. The side zones are tested first, so a
                // press there never reaches the player zones.
                if(pressX > 0 && pressY > 141 && pressX < 90 && pressY < 285)
                {
                    if(gameMode == 2) {
                        pressKey(49);
                    } else {
                        pressKey(-3);
                    }

                    break;
                }
                if(pressX > 150 && pressY > 141 && pressX < 240 && pressY < 285)
                {
                    if(gameMode == 2) {
                        pressKey(51);
                    } else {
                        pressKey(-4);
                    }

                    break;
                }

                // Zones follow the player: x within 25 px of player.x, from 125 px above it down
                // to 18 px above it selects. Below that, down to y 285, it presses down.
                if((pressX > player.x - 25 && pressY >  player.y - 125 && pressX < player.x + 25 && pressY < player.y - 18) || (hitTestAndConsume(20, 297, 44, 14))) {
                    pressKey(-5);
                    break;
                }
                if(pressX > player.x - 25 && pressY >  player.y - 18 && pressX < player.x + 25 && pressY < 285) {
                    pressKey(-2);
                    break;
                }
                if(hitTestAndConsume(5, 58, 30, 30)) {
                    pressKey(-6);
                    keyReleased(-6);
                    break;
                }
                if(hitTestAndConsume(0, 0, 40, 40)) {
                    pressKey(57);
                    keyReleased(57);
                    break;
                }
                if(hitTestAndConsume(200, 0, 40, 40)) {
                    pressKey(55);
                    keyReleased(55);
                }
                break;
            }
            case 53:
            {
                if(hitTestAndConsume(5, 58, 22, 23)){
                    pressKey(-6);
                    keyReleased(-6);
                }
                break;
            }
            default:
            {
                break;
            }
        }


        pressX = -1;
        pressY = -1;

        needsRedraw = inMenu;
        inMenu = false;
    }

    // first button pressed event of a series
    protected final void keyPressed(int keyCode)
    {
        lastKey = keyCode;
        // Device soft keys and arrows (negative codes) are ignored here. Touch handlers inject
        // them through pressKey, which has no such filter.
        if (keyCode < 0) return; // negative key codes are not handled here

        byte deltaX = keyToButton(keyCode);
        // A press on an already held button is ignored, so its held-frame count keeps growing
        // instead of restarting.
        if (keyState[deltaX] > 0) return; // this button already pressed
        for (int j = 0; j < 20; j++) // go through keyset
        {
            // Only one button is held at a time: a new press turns every other held button into a
            // release.
            if (keyState[j] > 0 && deltaX != j) keyState[j] = (byte)-keyState[j]; // release any other held key
        }

        keyState[deltaX] = 1; // set this key
    }

    private static void pressKey(int keyCode){
        lastKey = keyCode;

        byte deltaX = keyToButton(keyCode);
        if (keyState[deltaX] > 0) return; // this button already pressed
        for (int j = 0; j < 20; j++) // go through keyset
        {
            if (keyState[j] > 0 && deltaX != j) keyState[j] = (byte)-keyState[j]; // release any other held key
        }

        keyState[deltaX] = 1;
    }

    protected final void keyRepeated(int keyCode) {
    }


    protected final void keyReleased(int keyCode)
    {
        byte deltaX = keyToButton(keyCode);
        // Only a held button is flipped to released. Releasing a button that is up or already
        // released changes nothing.
        if (keyState[deltaX] > 0) keyState[deltaX] = (byte)-keyState[deltaX];
    }

    private static byte keyToButton(int key)
    {
        switch (key)
        {
            case -7:
                return 19;
            case -6:
                return 18;
            case -5:
                return 15;
            case -4:
                return 14;
            case -3:
                return 13;
            case -2:
                return 12;
            case -1:
                return 11;
            case 35:
                return 17;
            case 42:
                return 16;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
        }

        // Unmapped key codes all share index 0, which anyKeyHeld skips.
        return 0;
    }

    private static void clearKeys()
    {
        // Both the snapshot and the live state are cleared, so nothing pressed before the call is
        // seen afterwards.
        for (int i = 0; i < 20; i++) flagBytes[i] = 0;
        for (int i = 0; i < 20; i++) keyState[i] = 0;
    }

    private static boolean anyKeyHeld()
    {
        // Starts at 1 so unmapped keys are ignored. It reads the snapshot, so it reflects releases
        // recorded for the current frame.
        for (int i = 1; i < 20; i++)
        {
            if (flagBytes[i] < 0) return true;
        }

        return false;
    }

    private static void setScreen(int screen)
    {
        // Leaving screen 22 records 16 as the back target instead of 22, so goBack from the next
        // screen never returns to 22.
        if(screenId != 22) previousScreen = screenId;
        else previousScreen = 16;
        screenId = screen;

        prevKeyCode = 0;

        needsRedraw2 = true;
        // inMenu is copied into needsRedraw at the end of the next paint and then cleared, so a
        // screen change raises needsRedraw for exactly one frame.
        inMenu = true;

        if (screenId == 12 || screenId == 41)
        {
            stepIndex = 0;
            fadeStep = 0;
        }
    }

    /**
     * The parameter shadows the previousScreen field. setScreen still stores the old screen in the
     * field, and the parameter goes only to prevKeyRight for returnToScreen.
     */
    static void goToScreen(int screen, int previousScreen)
    {
        setScreen(screen);
        prevKeyRight = previousScreen;
    }

    private static void returnToScreen()
    {
        setScreen(prevKeyRight);
    }

    private static void goBack()
    {
        setScreen(previousScreen);
    }

    private static void initGame()
    {
        Actor.sharedData = null;
        brakeTime = 0;
        braking = false;
        bonusMode = false;
        paused2 = true;
        sprites = new Sprite[41];
        fonts = new Sprite[3];
        dataBuffer = new int[15000];
        // Sprites share this buffer, so it must be allocated before any sprite is loaded.
        Sprite.buffer = dataBuffer;
        buttons = new byte[6];
        // slotCount must be set before this call, since both this array and the reset loop in
        // resetState use it.
        animTable = new byte[slotCount][8];
        scores = new int[22];
        selectionIndex = new int[10];
        changed = new boolean[10];
        itemCounts2 = new int[10];
        bootPending = true;
        pendingValues = new int[5];
        paletteValues = new int[5];
        animOffset = -1;
        GameUtil.init(9, 100);
        menuActive = false;


        useAltLabel = false;
        buildingSlots = new byte[4][6];
        bestScores = new int[4][6];


        // resetState writes into buttons and animTable, so it must run after they are allocated.
        resetState();
        allowMore = true;
        blinkVisible = true;
    }

    private static void resetState()
    {
        gold = 0;
        bestScore = 0;
        food = 0;
        completionPercent = 0;
        allowMore = true;
        eventCode = 65537;
        updateLevel();
        // Index 4 starts at -1 while the other entries start at 0.
        buttons[4] = -1;
        buttons[1] = 0;
        buttons[2] = 0;
        buttons[0] = 0;
        buttons[3] = 0;
        buttons[5] = 0;
        for (int i = 0; i < slotCount; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                animTable[i][j] = 0;
            }
        }
        flagB = true;
        cheatStep = 0;
        cheatMode = false;
    }

    private static void computeStats(int[] outStats, byte[] starsAndPrestige)
    {
        for (int i = 0; i < 5; i++)
        {
            outStats[i] = 0; // initialize
        }

        // starsAndPrestige needs at least eight entries, and each must be a valid level index into
        // levelGoals for its slot.
        for (int i = 0; i < 8; i++) // sum the stats of all eight slots
        {
            for (int j = 0; j < 5; j++)
            {
                outStats[j] += levelGoals[i][starsAndPrestige[i]][j];
            }
        }
        for (int k = 0; k < 5; k++)
        {
            // Example: a sum of 5 with scale 10 gives 5*10 = 50, shifted to 204800, divided by 100
            // gives 2048, which scaleStat reads as half of the stat. Multiplication binds tighter
            // than the shift.
            outStats[k] = (outStats[k] * scale[k] << 12) / 100; // percentage as fixed point with 12 fractional bits
        }
    }

    private static int scaleStat(int originalStat, int statIndex, int[] percentedStats)
    {
        int percent = percentedStats[statIndex];
        if(statIndex == 3) percent = -percent; // stat 3 is applied negatively
        // With a factor of 2048, a stat of 200 becomes 200 + 100 = 300, or 200 - 100 = 100 for
        // stat 3. originalStat * percent must stay within int range.
        return originalStat + (originalStat * percent >> 12);
    }

}
