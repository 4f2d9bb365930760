/*
 * Runs menu, text, boxed-text and name-entry screens from the binary resource "m", which holds one
 * record per numbered stage. loadScreen seeks to a stage's record, reads its header and leaves the
 * stream open, so the next step call runs buildScreen to read the rest, fill pageTable, labels and
 * choiceTargets, and pass the items to MenuRenderer. Key and command callbacks set flags or edit
 * the name buffer; step acts on the flags, and update applies any change of the active screen that
 * was scheduled. Most state is static, so all instances share the current screen and stream.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptedScreen
    implements Screen
{
    private static int[] headerValues;
    /**
     * One row per visible item, with eight columns: 0 the item type, or the SaveData int key of
     * its option; 1 the stage loaded by action bit 0; 2 the action bit mask; 3 option count; 4
     * first option index in labels; 5 its byte count in choiceTargets; 6 its first index there; 7
     * its state, and actions run only on 0.
     */
    private static int[][] pageTable;
    private static String[] labels;
    /**
     * Bytes listed after each item; action bit 5 reads them as pairs of SaveData int key and
     * value.
     */
    private static int[] choiceTargets;
    private static int pageCount;
    private static int startPage;
    private static int fallbackPage;
    /**
     * 0 item menu, 1 text panel, 2 boxed text, 3 name entry, 4 to 6 refresh only, 7 redirect.
     */
    private static int mode;
    private static DataInputStream scriptStream;
    private static boolean needsLoad;
    private static boolean actionPressed;
    private static boolean backPressed;
    private static int scrollDelta;
    private static int pageDelta;
    private static CanvasHost host;
    private static String[] digitLabels = new String[10];
    private static Command[] menuCommands;
    private static boolean refreshPending;
    private static int refreshMode;

    private StringBuffer nameBuffer;
    private int lastDigit;
    private int letterIndex;
    /**
     * step counts it down and keyPressed sets it to 1200; the pending multi-tap letter is
     * committed when it reaches 0.
     */
    private int nameTimeout;
    private boolean inputIdle;
    private int nameStart;
    private int textMode;
    private Command deleteCommand;

    public static int[] getHeaderValues()
    {
        return headerValues;
    }

    /**
     * Opens a screen that the caller sets up instead of the script. In mode 3 itemCount is reused
     * as textMode, and the name from string key 0 is shown with a cursor. deleteCommand and
     * nameBuffer must exist before refreshCommands runs, because it reads both.
     */
    public final void open(int newMode, int itemCount, Command[] commands)
    {
        mode = newMode;
        pageCount = itemCount;
        SaveData.selection = 0;
        if(mode == 3)
        {
            deleteCommand = new Command(ResourceLoader.getString(129), Command.CANCEL, 1);
            textMode = itemCount;
            nameStart = 0;
            String saved = SaveData.getStringValue(0);
            nameBuffer = new StringBuffer();
            if(saved != null)
                nameBuffer.append(saved);
            MenuRenderer.setText(nameBuffer.toString() + "_");
        }
        menuCommands = commands;
        if(commands != null)
            refreshCommands();
    }

    /**
     * Stage 5 reads nothing and only runs action bit 1, which schedules refresh mode 4. Any other
     * stage leaves the stream just past the record's header for buildScreen, and the old screen's
     * soft keys are removed at the end.
     */
    private void loadScreen(int stage)
    {
        if(stage == 5)
        {
            handleAction(2);
            return;
        }
        // A redirect, or a screen that built nothing, leaves the previous stream open.
        if(scriptStream != null)
            try
            {
                scriptStream.close();
            }
            catch(Exception e) { }
        scriptStream = new DataInputStream(getClass().getResourceAsStream("m"));
        // skip to this screen's entry
        readScriptValue(-(2 * stage - 1));
        int skipBytes = readScriptValue(3);
        readScriptValue(-skipBytes);

        mode = readScriptValue(2);
        // Mode 7 redirects. After an ignored byte comes a SaveData int key, and its saved value
        // picks one of the stage bytes that follow: a value of 2 skips two and loads the stage in
        // the third. The target's own record then sets startPage and fallbackPage.
        if(mode == 7)
        {
            readScriptValue(2);
            readScriptValue(-SaveData.getIntValue(readScriptValue(2)));
            loadScreen(readScriptValue(2));
        } else
        {
            startPage = readScriptValue(2);
            fallbackPage = readScriptValue(2);
            // Modes 4-6 only change the refresh mode and build nothing. Every other mode sets
            // needsLoad, so buildScreen runs on the next step call.
            switch(mode)
            {
            case 4: // '\004'
                refreshMode = 1;
                break;

            case 5: // '\005'
                refreshMode = 2;
                break;

            case 6: // '\006'
                refreshMode = 3;
                break;

            default:
                refreshMode = 0;
                needsLoad = true;
                break;
            }
            // Schedules a refresh only when the active screen actually changes; update() applies it.
            if(SaveData.getActiveScreen() != refreshMode)
                refreshPending = true;
            SaveData.setStage(stage);
        }
        if(menuCommands != null)
        {
            for(int i = 0; i < menuCommands.length; i++)
                if(menuCommands[i] != null)
                    host.removeSoftKey(menuCommands[i]);

        }
        menuCommands = null;
        if(deleteCommand != null)
            host.removeSoftKey(deleteCommand);
        deleteCommand = null;
    }

    /**
     * Must run after loadScreen and once per load, because it reads on from where loadScreen left
     * the stream; step ensures this through needsLoad. Mode 2 shows the title in a box inset 20
     * pixels and returns early, which leaves the stream open and sets no commands.
     */
    private void buildScreen()
    {
        int style = readScriptValue(2);
        int titleId = readScriptValue(3);
        // A single zeroed row keeps pageTable[SaveData.selection] usable in modes that have no item
        // list.
        pageTable = new int[1][8];
        if(mode == 2)
        {
            MenuRenderer.setBox(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, style, new int[] {
                -1, -1, -1
            });
            MenuRenderer.setText(ResourceLoader.getString(titleId));
            return;
        }
        Image image = ResourceLoader.loadImage(readScriptValue(4));
        String title = ResourceLoader.getString(titleId);
        int hideTitle = readScriptValue(1);
        if(hideTitle != 0)
            title = null;
        menuCommands = new Command[readScriptValue(2)];
        for(int i = 0; i < menuCommands.length; i++)
            menuCommands[i] = new Command(ResourceLoader.getString(readScriptValue(3)), readScriptValue(2), 1);

        if(mode == 0)
        {
            pageCount = 0;
            // Stage 22 lists the string array with no page rows. Saved value 2 marks the current
            // choice, and the action key is handled by name in step.
            if(SaveData.getStage() == 22)
            {
                String names[] = ResourceLoader.getLanguageNames();
                MenuRenderer.beginMenu(names.length, image, ResourceLoader.getString(titleId), style, 0, 0, -1, -1, null);
                for(int i = 0; i < names.length; i++)
                {
                    MenuRenderer.addItem(i, null, names[i], 0);
                    pageCount++;
                }

                SaveData.selection = SaveData.getIntValue(2);
                MenuRenderer.scroll(0);
            } else
            {
                // The list record holds the item count, the labels size and the choiceTargets
                // size, followed by one record per item.
                int itemCount = readScriptValue(2);
                MenuRenderer.beginMenu(itemCount, image, title, style, 0, 0, -1, -1, null);
                pageTable = new int[itemCount][8];
                labels = new String[readScriptValue(2)];
                choiceTargets = new int[readScriptValue(2)];
                int labelIndex = 0;
                int targetIndex = 0;
                for(int item = 0; item < itemCount; item++)
                {
                    int type = readScriptValue(2);
                    int state = readScriptValue(2);
                    // A non-zero state byte defers to the SaveData counter of the item type, and a
                    // value of 1 hides the item. The state is still written to the next free row,
                    // but pageCount does not advance, so the next visible item overwrites it.
                    if(state != 0)
                        state = SaveData.getCounter(type);
                    pageTable[pageCount][7] = state;
                    if(state != 1)
                    {
                        pageTable[pageCount][0] = type;
                        String itemLabel = ResourceLoader.getString(readScriptValue(3));
                        Image itemImage = ResourceLoader.loadImage(readScriptValue(4));
                        pageTable[pageCount][1] = readScriptValue(2);
                        pageTable[pageCount][2] = readScriptValue(2);
                        int optionCount = readScriptValue(2);
                        if(type != 2)
                        {
                            pageTable[pageCount][3] = optionCount;
                            pageTable[pageCount][4] = labelIndex;
                            if(optionCount > 0)
                            {
                                // The option's SaveData key replaces the type in column 0, and the
                                // item shows the label of its saved choice: labelIndex 3 with a
                                // saved value of 1 shows labels[4].
                                pageTable[pageCount][0] = readScriptValue(2);
                                int selected = labelIndex + SaveData.getIntValue(pageTable[pageCount][0]);
                                for(int n = 0; n < optionCount; n++)
                                {
                                    labels[labelIndex] = itemLabel + " [" + ResourceLoader.getString(readScriptValue(3)) + "]";
                                    labelIndex++;
                                }

                                itemLabel = labels[selected];
                            }
                        } else
                        {
                            // The language item discards two bytes, is forced to action 4 so that
                            // it cycles, and takes its options from the language list. Column 0
                            // keeps 2, which is also the int key that holds the chosen language.
                            // labels is grown by the length of the list to make room for these
                            // options.
                            readScriptValue(2);
                            pageTable[pageCount][2] = 4;
                            readScriptValue(2);
                            String options[] = ResourceLoader.getLanguageNames();
                            int arrayLength;
                            pageTable[pageCount][3] = arrayLength = options.length;
                            pageTable[pageCount][4] = labelIndex;
                            int selected = labelIndex + SaveData.getIntValue(2);
                            String oldLabels[] = labels;
                            labels = new String[oldLabels.length + arrayLength];
                            for(int i = 0; i < oldLabels.length; i++)
                                labels[i] = oldLabels[i];

                            for(int n = 0; n < arrayLength; n++)
                            {
                                labels[labelIndex] = itemLabel + " <" + options[n] + ">";
                                labelIndex++;
                            }

                            itemLabel = labels[selected];
                        }
                        int targetCount = readScriptValue(2);
                        pageTable[pageCount][5] = targetCount;
                        // Targets of all items are packed in order, and column 6 marks where this
                        // item's run begins.
                        pageTable[pageCount][6] = targetIndex;
                        if(targetCount > 0)
                        {
                            for(int n = 0; n < targetCount; n++)
                            {
                                choiceTargets[targetIndex] = readScriptValue(2);
                                targetIndex++;
                            }

                        }
                        MenuRenderer.addItem(pageCount, itemImage, itemLabel, state);
                        pageCount++;
                        continue;
                    }
                    // hidden item: skip its record
                    readScriptValue(-8);
                    int valueCount;
                    readScriptValue(-((valueCount = readScriptValue(2)) * 2 + Math.min(1, valueCount)));
                    readScriptValue(-readScriptValue(2));
                }

            }
        } else
        {
            String text = null;
            if(mode == 3)
            {
                deleteCommand = new Command(ResourceLoader.getString(129), Command.CANCEL, 1);
                nameStart = readScriptValue(2);
                textMode = readScriptValue(2);
                String s = SaveData.getStringValue(nameStart);
                nameBuffer = new StringBuffer();
                if(s != null)
                    nameBuffer.append(s);
                text = nameBuffer.toString();
                inputIdle = false;
            } else
            if(mode == 1)
                text = ResourceLoader.getString(readScriptValue(3));
            // Panels use row 0 only: it is enabled, action bit 0 loads startPage, and column 6
            // stays 0, so its targets start at index 0.
            pageTable[0][7] = 0;
            pageTable[0][1] = startPage;
            pageTable[0][2] = readScriptValue(2);
            int count;
            pageTable[0][5] = count = readScriptValue(2);
            choiceTargets = new int[count * 2];
            for(int i = 0; i < count; i++)
                choiceTargets[i] = readScriptValue(2);

            MenuRenderer.setPanel(image, title, style, 0, 0, -1, -1, null);
            MenuRenderer.setText(text);
        }
        try
        {
            scriptStream.close();
        }
        catch(Exception e) { }
        scriptStream = null;
        // Restores the selection saved for this stage; slots are indexed by stage - 1. Stage 22
        // keeps the current language as its selection.
        if(SaveData.getStage() != 22)
            SaveData.selection = SaveData.slots[SaveData.getStage() - 1];
        refreshCommands();
        MenuRenderer.scroll(0);
    }

    /**
     * In mode 3 with a non-empty name, BACK commands are hidden and deleteCommand, the CANCEL type
     * used for deleting, takes the right soft key. With an empty name, BACK returns.
     */
    private void refreshCommands()
    {
        if(deleteCommand != null)
            host.removeSoftKey(deleteCommand);
        // Removing each command before re-adding it lets a single call switch between the
        // empty-name and non-empty-name layouts, and it runs again whenever the name length moves
        // between 0 and 1. menuCommands must not be null here.
        for(int i = 0; i < menuCommands.length; i++)
        {
            host.removeSoftKey(menuCommands[i]);
            if(mode != 3 || nameBuffer.length() == 0 || menuCommands[i].getCommandType() != Command.BACK)
                host.setSoftKey(menuCommands[i], null);
        }

        if(mode == 3 && nameBuffer.length() != 0)
            host.setSoftKey(deleteCommand, null);
    }

    // option is a bit mask of actions to run
    private void handleAction(int option)
    {
        // Bits are taken from 7 down to 0 and subtracted when set, so for options below 256,
        // option >= mask means the bit is set. An option of 33 runs bit 5 first, writing saved
        // values, then bit 0, which loads the item's stage. Bits 3, 4, 6 and 7 do nothing.
        for(int i = 7; i >= 0; i--)
        {
            int mask = 1;
            for(int j = 0; j < i; j++)
                mask <<= 1;

            if(option >= mask)
            {
                switch(i)
                {
                case 1: // '\001'
                    refreshMode = 4;
                    refreshPending = true;
                    break;

                case 5: // '\005'
                    // Entries come in pairs of key then value, and count is in bytes: a count of 4
                    // over 3, 1, 5, 0 sets key 3 to 1 and key 5 to 0.
                    int count = pageTable[SaveData.selection][5];
                    int start = pageTable[SaveData.selection][6];
                    for(int offset = 0; offset < count; offset += 2)
                        SaveData.setIntValue(choiceTargets[start + offset], choiceTargets[start + offset + 1]);

                    break;

                case 2: // '\002'
                    int index;
                    // Java's % keeps the sign, so with 3 options 0 - 1 gives -1, which becomes 2,
                    // and 2 + 1 gives 0.
                    if((index = (SaveData.getIntValue(pageTable[SaveData.selection][0]) + pageDelta) % pageTable[SaveData.selection][3]) < 0)
                        index = pageTable[SaveData.selection][3] - 1;
                    SaveData.setIntValue(pageTable[SaveData.selection][0], index);
                    MenuRenderer.addItem(SaveData.selection, null, labels[pageTable[SaveData.selection][4] + index], 0);
                    MenuRenderer.scroll(0);
                    // A new language saves this menu's selection in the slot for stage 7 and then
                    // reloads stage 7, which rebuilds the screen after selectLanguage.
                    if(pageTable[SaveData.selection][0] == 2)
                    {
                        ResourceLoader.selectLanguage(index);
                        SaveData.setIntValue(2, index);
                        SaveData.slots[6] = SaveData.selection;
                        loadScreen(7);
                    }
                    break;

                case 0: // '\0'
                    int target = pageTable[SaveData.selection][1];
                    // The target stage's saved selection is cleared, so that stage opens on its
                    // first item.
                    SaveData.slots[target - 1] = 0;
                    loadScreen(target);
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 6: // '\006'
                case 7: // '\007'
                default:
                    break;
                }
                option -= mask;
            }
        }

    }

    /**
     * 1 loads startPage, 2 loads fallbackPage, and any other value only resets the active screen.
     */
    public final void restore(int choice)
    {
        SaveData.setActiveScreen(0);
        switch(choice)
        {
        case 1: // '\001'
            loadScreen(startPage);
            return;

        case 2: // '\002'
            loadScreen(fallbackPage);
            return;
        }
    }

    /**
     * Applies a refresh scheduled by loadScreen or by action bit 1, closing the menu before the
     * active screen changes; the old screen stays active until update runs.
     */
    public final void update()
    {
        if(refreshPending)
        {
            MenuRenderer.close();
            SaveData.setActiveScreen(refreshMode);
            refreshPending = false;
        }
    }

    public final void reset()
    {
    }

    /**
     * Carries out the work that callbacks and loadScreen queued, in a fixed order: letter commit,
     * building a loaded screen, scroll, left or right, action, then back. Each flag is cleared
     * after use, so several presses between calls count as one.
     */
    public final void step(int delta, int ignored)
    {
        nameTimeout -= delta;
        nameTimeout = Math.max(0, nameTimeout);
        // When the timeout ends, the letter is committed: lastDigit is cleared so the same key
        // starts a new letter, and the cursor shows only in letter mode. At 20 characters this
        // block is skipped, so the same key keeps cycling the last character.
        if(nameTimeout == 0 && !inputIdle && mode == 3 && nameBuffer.length() < 20)
        {
            lastDigit = -1;
            if(textMode == 0)
                MenuRenderer.setText(nameBuffer.toString() + "_");
            else
                MenuRenderer.setText(nameBuffer.toString());
            MenuRenderer.scroll(0);
            inputIdle = true;
        }
        if(needsLoad)
        {
            buildScreen();
            needsLoad = false;
            scrollDelta = 0;
            pageDelta = 0;
            actionPressed = false;
        }
        if(scrollDelta != 0)
        {
            if(mode == 0)
            {
                // The selection stays within 0 to pageCount - 1 with no wrap, and it is saved in
                // the stage's slot, which buildScreen restores when the stage is loaded again.
                if(SaveData.selection + scrollDelta >= 0 && SaveData.selection + scrollDelta < pageCount)
                {
                    SaveData.selection += scrollDelta;
                    MenuRenderer.scroll(scrollDelta);
                    SaveData.slots[SaveData.getStage() - 1] = SaveData.selection;
                }
            } else
            if(mode == 2)
            {
                if(scrollDelta == 1 && MenuRenderer.isLastPage())
                {
                    MenuRenderer.close();
                    loadScreen(fallbackPage);
                } else
                {
                    MenuRenderer.scroll(scrollDelta);
                }
            } else
            {
                MenuRenderer.scroll(scrollDelta);
            }
            scrollDelta = 0;
        }
        if(pageDelta != 0)
        {
            // Left and right cycle only an enabled item whose action is exactly 4; the length
            // check guards against a selection beyond the table.
            if(mode == 0 && SaveData.selection < pageTable.length && pageTable[SaveData.selection][2] == 4 && pageTable[SaveData.selection][7] == 0)
                handleAction(4);
            pageDelta = 0;
        }
        if(actionPressed)
        {
            actionPressed = false;
            if(mode == 2)
            {
                MenuRenderer.close();
                loadScreen(fallbackPage);
            } else
            if(SaveData.getStage() == 22)
            {
                // The language list stores the highlighted index in int key 2 and then leaves for
                // startPage.
                SaveData.setIntValue(2, SaveData.selection);
                MenuRenderer.close();
                loadScreen(startPage);
            } else
            if(pageTable[SaveData.selection][7] == 0)
            {
                // On an option item the action key advances one step, with pageDelta set as the
                // direction for this call only.
                if(pageTable[SaveData.selection][2] == 4)
                {
                    pageDelta = 1;
                    handleAction(pageTable[SaveData.selection][2]);
                    pageDelta = 0;
                } else
                {
                    handleAction(pageTable[SaveData.selection][2]);
                }
            }
        }
        if(backPressed)
        {
            loadScreen(fallbackPage);
            backPressed = false;
        }
    }

    public final void paint(Graphics g)
    {
        MenuRenderer.render(g);
    }

    /**
     * Outside name entry, keys only set flags for step to act on. In name entry, keys edit
     * nameBuffer at once, and each change is written to SaveData.
     */
    public final void keyPressed(int keyCode, int gameAction)
    {
        if(mode == 3)
        {
            if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            {
                int digit = keyCode - Canvas.KEY_NUM0;
                if(textMode == 1)
                {
                    editName((char)(digit + 48));
                } else
                {
                    // repeated presses of the same key cycle through its letters
                    if(digit == lastDigit)
                    {
                        // If the digit has 3 letters, the fourth press wraps back to the first.
                        letterIndex = (letterIndex + 1) % digitLabels[digit].length();
                        nameBuffer.setCharAt(nameBuffer.length() - 1, digitLabels[digit].charAt(letterIndex));
                        SaveData.setStringValue(nameStart, nameBuffer.toString());
                    } else
                    {
                        letterIndex = 0;
                        editName(digitLabels[digit].charAt(letterIndex));
                    }
                }
                // The first character turns the BACK soft key into deleteCommand.
                if(nameBuffer.length() == 1)
                    refreshCommands();
                lastDigit = digit;
                nameTimeout = 1200;
                MenuRenderer.setText(nameBuffer.toString());
                MenuRenderer.scroll(0);
            } else
            if(keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
            {
                // These keys commit the current letter at once by ending the timeout.
                nameTimeout = 0;
                lastDigit = -1;
            }
            inputIdle = false;
            if(keyCode == -8 && mode == 3 && nameBuffer.length() != 0)
                editName('\0');
        } else
        if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
            scrollDelta = -1;
        else
        if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
            scrollDelta = 1;
        else
        if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
            actionPressed = true;
        else
        if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
            pageDelta = -1;
        else
        if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
            pageDelta = 1;
    }

    public final void keyReleased(int keyCode, int gameAction)
    {
    }

    /**
     * EXIT runs action bit 1, OK counts as the action key, and CANCEL deletes a name character.
     * BACK is honoured in modes 0, 1 and 3, and in mode 2 only for the "SE Back Key" label that
     * SoftKeyCanvas gives its fallback BACK command.
     */
    public final void commandAction(Command command)
    {
        switch(command.getCommandType())
        {
        case Command.EXIT:
            handleAction(2);
            break;

        case Command.OK:
            actionPressed = true;
            break;

        case Command.CANCEL:
            if(mode == 3 && nameBuffer.length() != 0)
                editName('\0');
            break;

        case Command.BACK:
            if(mode == 0 || mode == 1 || mode == 3 || mode == 2 && command.getLabel() == "SE Back Key")
                backPressed = true;
            break;

        default:
            break;
        }
    }

    // '\0' deletes the last character
    private void editName(char c)
    {
        if(c == 0)
        {
            nameBuffer.deleteCharAt(nameBuffer.length() - 1);
            inputIdle = false;
            // The next key press starts a new letter.
            lastDigit = -1;
            if(nameBuffer.length() == 0)
                refreshCommands();
        } else
        if(nameBuffer.length() < 20)
            nameBuffer.append(c);
        else
            nameBuffer.setCharAt(nameBuffer.length() - 1, c);
        SaveData.setStringValue(nameStart, nameBuffer.toString());
    }

    // a negative size skips that many bytes and returns 0
    private static int readScriptValue(int i)
    {
        int j = 0;
        try
        {
            switch(i)
            {
            case 2: // '\002'
                j = scriptStream.readUnsignedByte();
                break;

            case 3: // '\003'
                j = scriptStream.readShort();
                break;

            case 4: // '\004'
                j = scriptStream.readInt();
                break;

            case 1: // '\001'
                j = scriptStream.readByte();
                break;

            default:
                scriptStream.skipBytes(-i);
                break;
            }
        }
        catch(Exception e) { }
        return j;
    }

    /**
     * Reads the script header once: a stage count, the per-stage offset table, nine header ints, a
     * skipped block, and ten length-prefixed strings with one byte per character for the digit
     * keys. The stage count sizes SaveData.slots, one saved selection per stage, before stage 4 is
     * loaded. Any exception stops this silently.
     */
    public ScriptedScreen(CanvasHost canvashost)
    {
        lastDigit = -1;
        inputIdle = true;
        try
        {
            host = canvashost;
            scriptStream = new DataInputStream(getClass().getResourceAsStream("m"));
            headerValues = new int[9];
            int count;
            readScriptValue(-(count = readScriptValue(2)) * 2);
            for(int i = 0; i < 9; i++)
                headerValues[i] = readScriptValue(4);

            int skipBytes = readScriptValue(3);
            readScriptValue(-skipBytes);
            int i = 0;
            do
            {
                StringBuffer s = new StringBuffer();
                int j = readScriptValue(2);
                for(int k = 0; k < j; k++)
                    s.append((char)readScriptValue(2));

                digitLabels[i] = s.toString();
            } while(++i < 10);
            scriptStream.close();
            scriptStream = null;
            SaveData.slots = new int[count];
            loadScreen(4);
        }
        catch(Exception e) { }
    }

    /**
     * Field 1 sets startPage and any other field sets fallbackPage; the next screen's header
     * overwrites both.
     */
    public static void setField(int field, int page)
    {
        switch(field)
        {
        default:
            fallbackPage = page;
            break;

        case 1: // '\001'
            startPage = page;
            break;
        }
    }

}
