/*
 * Draws the menu side of the game on a 176 by 208 screen and reacts to the key bits in
 * MainCanvas.keysPressed, one frame per render call. render dispatches on the static screen value.
 * The main menu cycles six entries and either clears running or switches to the settings, help,
 * ranking or about view. Each of those views goes back to the main menu on the right soft key. The
 * ranking table and the difficulty, volume and optionFlag settings live in static arrays and
 * fields: loadRecords fills them from a record store at construction, and saveRecords writes them
 * back in the same 75-byte layout. Help and about text are built when their menu entry is
 * confirmed, then scrolled by shared static counters.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主界面类，处理主菜单、设置、帮助、关于、名人堂等界面的绘制和交互。
 * 实现了游戏的主要入口界面和各类辅助界面的逻辑。
 */
public class MainScreen
{
    /** 数据库名称 */
    public static final String recordStoreName = "TinklePit";

    // 屏幕常量
    /** 关于界面 */
    public static final byte SCREEN_ABOUT = 4;
    /** 帮助界面 */
    public static final byte SCREEN_HELP = 3;
    /** 名人堂界面 */
    public static final byte SCREEN_RANKING = 5;
    /** 主菜单 */
    public static final byte SCREEN_MAIN = 1;
    /** 启动画面 */
    public static final byte SCREEN_SPLASH = 0;
    /** 设置界面 */
    public static final byte SCREEN_SETTINGS = 2;

    /** 主菜单箭头动画偏移 */
    private byte arrowOffset = 0;
    /** 是否退出标志 */
    public boolean quitRequested = false;
    /** 是否运行中 */
    public boolean running = true;

    /** 关于界面的文字行 */
    public static String[] aboutLines = null;
    /** 关于界面滚动量 */
    public static short aboutScroll = 0;
    /** 名人堂：每项的第二个附加字节 */
    public static byte[] rankStages = new byte[8];
    /** 名人堂：等级 */
    public static byte[] rankLevels = new byte[8];
    /** 字符宽度表，从空格（32）开始 */
    static final int[] charWidths = { 4, 5, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 7, 5, 7, 6, 8, 7, 7, 7,
            7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 4, 7, 8, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7,
            7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8 };
    /** 帮助信息行 */
    public static Vector helpInf = null;
    /** 帮助文本滚动量 */
    public static short helpTextScroll = 0;
    /** 帮助文本 */
    public static String helpText = "\u3010\u63cf\u8ff0\u3011\n    \u8fd9\u662f\u4e00\u4e2a\u804c\u4e1a\u5973\u6740\u624b\u7684\u590d\u4ec7\u4f20\u5947\u7684\u5f00\u59cb\u3002\n\n    \u6d77\u745e\u8eab\u4e3a\u6bd2\u86c7\u6697\u6740\u96c6\u56e2\u7684\u738b\u724c\u5973\u6740\u624b\uff0c\u7531\u4e8e\u6000\u4e86\u8eab\u5b55\u60f3\u8ffd\u6c42\u5e73\u51e1\u4eba\u7684\u5e78\u798f\uff0c\u79c1\u81ea\u8131\u79bb\u7ec4\u7ec7\uff0c\u800c\u906d\u81f4\u6bc1\u706d\u3002\u5a5a\u793c\u4e0a\uff0c\u65e2\u662f\u4e0a\u53f8\u53c8\u662f\u7231\u4eba\u7684\u7f57\u6bd4\u4e1d\u6beb\u4e0d\u5ff5\u65e7\u60c5\uff0c\u5e26\u9886\u56db\u4e2a\u624b\u4e0b\u8840\u6d17\u6559\u5802\uff0c\u5e76\u5728\u6d77\u745e\u7684\u5934\u4e0a\u5f00\u4e86\u4e00\u67aa\u3002\u7136\u800c\u6d77\u745e\u5374\u9003\u8fc7\u4e00\u6b7b\u3002\u5728\u533b\u9662\u660f\u8ff7\u4e86\u56db\u5e74\u540e\uff0c\u5979\u5728\u4ec7\u6068\u4e2d\u82cf\u9192\uff0c\u8a93\u5fc5\u590d\u4ec7\u2026\u2026\u73a9\u5bb6\u5728\u6e38\u620f\u4e2d\u626e\u6f14\u590d\u4ec7\u7684\u5973\u6740\u624b\uff0c\u8ffd\u6740\u4ec7\u4eba\u4e4b\u4e00\uff1a\u7f57\u6bd4\u66fe\u4eca\u7684\u624b\u4e0b\u9ed1\u6728\u77b3\u3002\u9ed1\u6728\u77b3\u867d\u4e3a\u5973\u5b50\uff0c\u5374\u8eab\u5c45\u65e5\u672c\u9ed1\u5e2e\u9f99\u5934\u5b9d\u5ea7\u4e4b\u4e0a\uff0c\u6740\u5979\uff0c\u4e5f\u5e76\u975e\u6613\u4e8b\u2026\u2026\n\u3010\u89c4\u5219\u3011\n    \u6e38\u620f\u5171\u8bbe3\u5927\u5173\uff0c\u5728\u6e38\u620f\u65f6\u9650\u5185\uff0c\u6740\u6b7b\u6bcf\u5173\u7684\u654c\u4eba\u8fdb\u5165\u4e0b\u4e00\u5173\u3002\n\u3010\u64cd\u4f5c\u3011\n    \u6570\u5b57\u952e2/8/4/6 \u4e3a\u4e0a/\u4e0b/\u5de6/\u53f3\u79fb\u52a8\u952e\uff1b\u6570\u5b57\u51cf5\u666e\u901a\u653b\u51fb\uff1b\u6301\u7eed\u6309\u79fb\u52a8\u952e\u518d\u63095\u952e\u51b2\u523a\uff1b\u6570\u5b57\u952e7\u540e\u7a7f\u523a\uff0c\u6570\u5b57\u952e9\u524d\u7a7f\u523a\uff1b\u6012\u6c14\u69fd\u84c4\u5230\u4e00\u5b9a\u503c\u6309\u6570\u5b57\u952e0\u653e\u5927\u4fdd\u9669\uff1b\u5de6\u8f6f\u952e\u8fdb\u5165\u83dc\u5355\u548c\u786e\u8ba4\u952e\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002";
    /** 名人堂界面帧计数，用于滚动和闪烁 */
    public static short rankingFrame = 0;
    /** 名人堂：分数 */
    public static int[] rankScores = new int[8];
    /** 难度（1~3） */
    public static byte difficulty = 2;
    /** 当前界面标识 */
    public static byte screen = SCREEN_MAIN;
    /** 菜单项索引 */
    public byte menuIndex = 0;
    /** 与难度、音量一起保存的附加设置 */
    public static byte optionFlag = 1;
    /** 游戏结果所在名人堂位置，-1 表示无 */
    public static byte highlightRank = -1;
    /** 音量（0~5） */
    public static byte volume = 3;
    /** 闪烁计时器 */
    public byte flashCounter = 0;
    /** 光标图片 */
    public static Image cursorImage = null;
    /** 切换菜单项时的模糊图片 */
    public static Image menuBlurImage = null;
    /** 英文字体图片 */
    public static Image fontImage = null;
    /** 软键标志图片 */
    public static Image softKeyImage = null;
    /** 菜单背景图片 */
    public Image[] menuImage = new Image[10];
    /** 汉字字体图片 */
    public static Image hanziImage = null;
    /** 预留的图片数组 */
    static Image[] blurImage = new Image[10];
    /** 切换菜单项后模糊效果的剩余帧数 */
    private byte flashTimer = 0;
    /** 名人堂：名字 */
    public static String[] rankNames = new String[8];
    /** 名人堂默认名字 */
    static final String[] defaultNames = new String[] { "UAA", "TAA", "TAA", "TAA", "TAZ", "UAA", "TAZ", "UAA" };
    /** 名人堂默认附加字节 */
    static final byte[] defaultStages = new byte[] { 0, 2, 1, 2, 2, 0, 1, 0 };
    /** 名人堂默认分数 */
    static final int[] defaultScores = new int[] { 500, 400, 300, 200, 150, 100, 50, 30 };
    /** 名人堂默认等级 */
    static final byte[] defaultLevels = new byte[] { 5, 5, 4, 4, 3, 3, 2, 1 };
    /** 设置界面闪屏剩余帧数 */
    private byte screenFlash = 0;
    /** 设置界面中依次按下即可切换隐藏开关的按键序列 */
    static final int[] cheatKeys = new int[] { MainCanvas.KEY_9, MainCanvas.KEY_7, MainCanvas.KEY_5, MainCanvas.KEY_5 };
    /** 已按对的按键序列个数 */
    private int keyCount;
    /** 上次按对按键的时间戳 */
    private long keyTime = 0;
    /** 汉字字体图片中包含的汉字表 */
    public static String hanziChars = "\u97f3\u91cf\u8bbe\u7f6e\u5e2e\u52a9\u96be\u5ea6\u6e38\u620f\u901f\u6309\u952e\u5f00\u59cb\u7ee7\u7eed\u4efb\u610f\u8fd4\u56de\u83dc\u5355\u9000\u51fa\u5173\u662f\u5426\u540d\u4eba\u5802\u4e8e";

    /**
     * Loads every image the menu draws and then calls loadRecords, so the ranking and settings
     * fields hold stored or default values before the first render call.
     */
    public MainScreen()
    {
        this.running = true;
        try
        {
            hanziImage = Image.createImage("/t0.png");
            fontImage = Image.createImage("/t1.png");
            softKeyImage = Image.createImage("/flag.png");
            cursorImage = Image.createImage("/arraw.png");
            menuBlurImage = Image.createImage("/blur.png");
            //读取背景
            for (int i = 0; i < menuImage.length; i++)
            {
                // Backgrounds come from /m0.png to /m9.png, one per menuImage slot. An IOException
                // on any image ends loading at that point and leaves the later image fields as
                // they were, with nothing reported.
                menuImage[i] = Image.createImage("/m" + i + ".png");
            }
        }
        catch (IOException e)
        {
        }
        // Runs whether or not the images loaded, so the ranking arrays are filled either from the
        // store or from the default tables.
        loadRecords();
    }

    /**
     * Clears the screen and draws the frame shared by the sub-screens: a 25-pixel title band, an
     * 11-pixel soft-key band at the bottom, and gray separator lines at y 25 and 196. Type 2 shows
     * both soft-key icons; any other type, including the 1 passed by render, shows only the
     * right-corner icon.
     */
    public static void drawFrame(Graphics g, int type)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x000000);
        // The bars are filled with the same black as the background, so only the gray lines drawn
        // next set them apart.
        g.fillRect(0, 0, 176, 25);
        g.fillRect(0, 197, 176, 11);
        g.setColor(102, 102, 102);
        g.drawLine(0, 25, 176, 25);
        g.drawLine(0, 196, 176, 196);
        if (type == 2)
        {
            // Each icon is a 12 by 11 cut from softKeyImage: source x 12 goes to the right corner
            // at x 164, and source x 0 goes to the left corner at x 0.
            MainCanvas.drawImagePart(g, softKeyImage, 164, 197, 12, 0, 12, 11);
            MainCanvas.drawImagePart(g, softKeyImage, 0, 197, 0, 0, 12, 11);
        }
        else
        {
            MainCanvas.drawImagePart(g, softKeyImage, 164, 197, 12, 0, 12, 11);
        }
    }

    /**
     * 展示说明。
     *
     * @param g 图形设备。
     */
    public static void showHelp(Graphics g)
    {
        // Draws the title and then the part of helpInf that fits, followed by the scroll hints and
        // the scroll keys. helpInf is read without a null check, so it must already have been
        // built by the main menu's help entry.
        MainCanvas.drawText(g, 0x4c, 6, "帮助", hanziChars, hanziImage);
        g.setClip(0, 0, 176, 208);
        // The visible line count is 160 pixels divided by the font height; with a 16-pixel font
        // that gives 10 lines.
        int lines = 160 / g.getFont().getHeight();
        g.setColor(0xffffff);
        // Starts at helpTextScroll and stops at the window size or at the last stored line, so a
        // short text leaves the lower rows empty.
        for (int n = helpTextScroll; n < (helpTextScroll + lines) && n < helpInf.size(); n++)
        {
            // Each row sits at 34 plus its position times the font height, so the first row starts
            // just below the 25-pixel title band.
            g.drawString((String) helpInf.elementAt(n), 5, (0x1e + g.getFont().getHeight() * (n - helpTextScroll)) + 4, 0);
        }
        // 下方还有内容时的提示箭头
        if (helpInf.size() - helpTextScroll > lines)
        {
            // Each pair of strokes forms a small chevron between x 166 and 175. It sits at y 184
            // to 188 when more lines follow, and at y 26 to 31 when lines lie above.
            g.drawLine(0xaa, 0xbc, 0xa6, 0xb8);
            g.drawLine(0xaa, 0xb8, 0xaa, 0xbc);
            g.drawLine(0xab, 0xb8, 0xab, 0xbc);
            g.drawLine(0xab, 0xbc, 0xaf, 0xb8);
        }
        // 上方还有内容时的提示箭头
        if (helpTextScroll > 0)
        {
            g.drawLine(0xaa, 0x1a, 0xa6, 0x1e);
            g.drawLine(0xab, 0x1a, 0xab, 0x1f);
            g.drawLine(0xaa, 0x1a, 0xaa, 0x1f);
            g.drawLine(0xab, 0x1a, 0xaf, 0x1e);
        }
        // Up or 2 scrolls back one line and down or 8 scrolls forward one line, at most once per
        // frame.
        if ((MainCanvas.keysPressed & (MainCanvas.KEY_UP | MainCanvas.KEY_2)) != 0L)
        {
            if (helpTextScroll > 0)
            {
                helpTextScroll--;
            }
        }
        else if ((MainCanvas.keysPressed & (MainCanvas.KEY_DOWN | MainCanvas.KEY_8)) != 0L)
        {
            // Scrolling stops once the last line reaches the bottom row: with 25 lines and 10
            // visible, helpTextScroll tops out at 15. If the text is shorter than the window, the
            // bound is negative and the text never moves.
            if (helpTextScroll < (helpInf.size() - lines))
            {
                helpTextScroll++;
            }
        }
    }

    /**
     * 展示设置。
     *
     * @param g 图形设备。
     */
    public void showSettings(Graphics g)
    {
        // 显示音量
        MainCanvas.drawText(g, 0x23, 60, "音量", hanziChars, hanziImage);
        // Draws the volume boxes and the difficulty stars, then changes the selected value from
        // this frame's keys. Only one key group acts per frame, tested in the order up, down,
        // left, right.
        g.setClip(0, 0, 176, 208);
        // boxX is the horizontal start of the volume boxes and the difficulty stars.
        final int boxX = 80;
        final int boxY = 55;
        // Five boxes, 10 pixels apart, from x 80 to x 120. Boxes with an index below volume are
        // filled, so volume 3 fills boxes 0 to 2 and volume 0 leaves all five empty.
        for (int i = 0; i < 5; i++)
        {
            g.setColor(0xffffff);
            g.drawRect(boxX + i * 10, boxY, 8, 20);
            if (i < volume)
            {
                g.setColor(0x2200ff);
                g.fillRect(boxX + i * 10 + 1, boxY + 1, 7, 19);
            }
        }

        // 显示难度
        MainCanvas.drawText(g, 0x23, 120, "难度", hanziChars, hanziImage);
        // One asterisk from the ASCII font per difficulty level, at the same 10-pixel step as the
        // boxes, so difficulties 1 to 3 show one to three stars.
        for (int i = 0; i < difficulty; i++)
        {
            drawText(g, "*", boxX + i * 10, 120);
        }

        // 显示箭头
        if (menuIndex == 0)
        {
            // cursorImage holds two 7 by 11 arrows side by side, the left one at source x 0 and
            // the right one at source x 7. They bracket the selected row at y 60 or y 120.
            MainCanvas.drawImagePart(g, cursorImage, 20, 60, 0, 0, 7, 11);
            MainCanvas.drawImagePart(g, cursorImage, 149, 60, 7, 0, 7, 11);
        }
        else
        {
            MainCanvas.drawImagePart(g, cursorImage, 20, 120, 0, 0, 7, 11);
            MainCanvas.drawImagePart(g, cursorImage, 149, 120, 7, 0, 7, 11);
        }

        if ((MainCanvas.keysPressed & (MainCanvas.KEY_UP | MainCanvas.KEY_2)) != 0L)
        {
            // In this screen menuIndex only takes 0 for volume and 1 for difficulty, and it stops
            // at both ends instead of wrapping as it does on the main menu.
            if (menuIndex > 0)
            {
                menuIndex--;
            }
        }
        else if ((MainCanvas.keysPressed & (MainCanvas.KEY_DOWN | MainCanvas.KEY_8)) != 0L)
        {
            if (menuIndex < 1)
            {
                menuIndex++;
            }
        }
        // 修改音量和难度
        else if ((MainCanvas.keysPressed & (MainCanvas.KEY_LEFT | MainCanvas.KEY_4)) != 0L)
        {
            if (menuIndex == 0)
            {
                // These checks hold volume in 0 to 5 and difficulty in 1 to 3 while the player
                // changes them.
                if (volume > 0)
                {
                    volume--;
                }
            }
            else
            {
                if (difficulty > 1)
                {
                    difficulty--;
                }
            }
        }
        else if ((MainCanvas.keysPressed & (MainCanvas.KEY_RIGHT | MainCanvas.KEY_6)) != 0L)
        {
            if (menuIndex == 0)
            {
                if (volume < 5)
                {
                    volume++;
                }
            }
            else
            {
                if (difficulty < 3)
                {
                    difficulty++;
                }
            }
        }
    }

    /**
     * Draws ASCII text from fontImage as 8 by 12 glyph cuts. The pen moves by each character's own
     * width from charWidths rather than a fixed 8 pixels, so narrow characters sit closer
     * together.
     */
    public static void drawText(Graphics g, String s, int x, int y)
    {
        for (int i = 0; i < s.length(); i++)
        {
            // Glyphs are stacked vertically in fontImage, 12 pixels per character, starting with
            // space. For '*' (42), c is 10, so the glyph is cut at y = 120 and x advances by
            // charWidths[10] = 7 pixels. Only characters covered by the width table can be
            // drawn.
            int c = (int) s.charAt(i);
            c -= 32;
            MainCanvas.drawImagePart(g, fontImage, x, y, 0, c * 12, 8, 12);
            x += charWidths[c];
        }
    }

    /**
     * Draws one frame of the current screen and handles this frame's keys inside the same branch.
     * A change of screen made here is drawn from the next call on. Each branch paints its own
     * background or frame first.
     */
    public void render(Graphics g)
    {
        //显示按钮闪烁
        if (!(flashCounter++ < 0x7f))
        {
            flashCounter = 0;
        }

        switch (screen)
        { // 根据不同选择绘制不同内容
            case SCREEN_MAIN : // 绘制主界面
                g.setClip(0, 0, 176, 208);
                MainCanvas.drawImagePart(g, menuImage[0], 0, 0, 0, 0, 176, 208);
                // 绘制光标图片
                int yIndex = 174;
                int xIndex = 43;
                // The two arrows start 43 pixels from each edge and move outward by arrowOffset /
                // 2, that is 0 to 5 pixels, as arrowOffset cycles from 0 to 10. The right arrow
                // mirrors the left one: 176 - 43 - 7 = 126.
                MainCanvas.drawImagePart(g, cursorImage, xIndex - arrowOffset / 2, yIndex, 0, 0, 7, 11);
                MainCanvas.drawImagePart(g, cursorImage, 176 - xIndex - 7 + arrowOffset / 2, yIndex, 7, 0, 7, 11);
                //--箭头动态效果
                if (++arrowOffset > 10)
                {
                    arrowOffset = 0;
                }

                // For four frames after a left or right press, the blur strip is drawn in place of
                // the label, which marks the change of entry.
                if (flashTimer > 0)
                { //绘制模糊
                    MainCanvas.drawImagePart(g, menuBlurImage, 63, yIndex, 0, 0, 50, 12);
                    flashTimer--;
                }
                else
                { //绘制菜单项文字
                    String str = null;
                    switch (menuIndex)
                    {
                        case 0 :
                            str = "开始";
                            break;
                        case 1 :
                            str = "设置";
                            break;
                        case 2 :
                            str = "帮助";
                            break;
                        case 3 :
                            str = "名人堂";
                            break;
                        case 4 :
                            str = "关于";
                            break;
                        case 5 :
                            str = "退出";
                            break;
                    }
                    // The three-character label starts 7 pixels further left than the
                    // two-character labels, so both stay centered between the arrows.
                    if (menuIndex == 3)
                    {
                        MainCanvas.drawText(g, 69, yIndex, str, hanziChars, hanziImage);
                    }
                    else
                    {
                        MainCanvas.drawText(g, 76, yIndex, str, hanziChars, hanziImage);
                    }
                }

                // 按键操作
                if ((MainCanvas.keysPressed & (MainCanvas.KEY_LEFT | MainCanvas.KEY_4)) != 0L)
                {
                    // 上一项
                    flashTimer = 4;
                    menuIndex--; // 菜单项移动
                    // menuIndex is a byte, so stepping left from 0 gives -1, which is turned into
                    // 5. Stepping right uses modulo 6, so 5 moves to 0 and the six entries form a
                    // ring.
                    if (menuIndex == -1)
                    {
                        menuIndex = 5; // 菜单项变循环
                    }
                }
                else if ((MainCanvas.keysPressed & (MainCanvas.KEY_RIGHT | MainCanvas.KEY_6)) != 0L)
                {
                    // 下一项
                    flashTimer = 4;
                    menuIndex++; // 菜单项移动
                    menuIndex = (byte) (menuIndex % 6);
                }
                else if ((MainCanvas.keysPressed & (MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_5)) != 0L)
                {
                    // 确认按键
                    switch (menuIndex)
                    {
                        case 0 : // 开始游戏
                            // Start clears only running, while the exit entry below also sets
                            // quitRequested, so the two outcomes differ only in that flag.
                            running = false;
                            break;
                        case 1 : // 展示游戏设置
                            screen = SCREEN_SETTINGS;
                            menuIndex = 0;
                            // Clearing the sequence count, its timestamp and the flash on entry
                            // means nothing from an earlier visit to settings carries over.
                            keyCount = 0;
                            keyTime = 0;
                            screenFlash = 0;
                            break;
                        case 2 : // 展示游戏帮助
                            helpTextScroll = 0;
                            int lineStart = 0;

                            // 按换行符和屏幕宽度把帮助文本拆成行
                            helpInf = new Vector(30, 2);
                            // For each index, the text from lineStart through the current
                            // character is measured. Once that width reaches 162 pixels, the line
                            // is emitted without the current character, and that character starts
                            // the next line. A newline also ends the line but is dropped, so two
                            // newlines in a row add an empty line.
                            for (int index = 0; index < helpText.length(); index++)
                            {
                                char ch = helpText.charAt(index);

                                boolean over = g.getFont().stringWidth(helpText.substring(lineStart, (index + 1))) >= 162;
                                if (over || ch == '\n')
                                {
                                    helpInf.addElement(helpText.substring(lineStart, index));
                                    if (ch == '\n')
                                    {
                                        lineStart = index + 1;
                                    }
                                    else
                                    {
                                        lineStart = index;
                                    }
                                }
                            }
                            // The loop only emits text before a break, so the tail after the last
                            // break is added here. Nothing is added when the text ends exactly at
                            // a newline.
                            if (lineStart < helpText.length())
                            {
                                helpInf.addElement(helpText.substring(lineStart));
                            }
                            screen = SCREEN_HELP;
                            break;
                        case 3 : // 展示游戏名人堂
                            screen = SCREEN_RANKING;
                            highlightRank = -1;
                            rankingFrame = 0;
                            break;
                        case 4 : // 展示游戏关于
                            screen = SCREEN_ABOUT;
                            aboutScroll = 0;
                            // The about lines are built on each entry and set back to null on
                            // leaving, so they exist only while the about screen is open. The
                            // trailing empty strings leave a gap before the list repeats.
                            aboutLines = new String[] { "复仇女神", "", "示例工作室", "有限责任公司",
                                    "版权所有", "", "开发组", "", "项目经理", "张三", "", "策划",
                                    "李四", "", "主程序", "王五", "", "程序", "赵六", "",
                                    "美术设计", "钱七", "孙八", "",

                                    "示例工作室为您带来", "更多无线娱乐产品", "www.studio.example",
                                    "", "", "示例工作室",
                                    "荣誉出品", "", "", "", "", "" };

                            break;
                        case 5 : // 退出游戏
                            quitRequested = true;
                            running = false;
                            break;
                    }

                }
                // The main screen does not call drawFrame, so its left soft-key icon is drawn here
                // over the background after the menu.
                MainCanvas.drawImagePart(g, softKeyImage, 0, 197, 0, 0, 12, 11);
                break;
            case SCREEN_SETTINGS : // 设置界面

                drawFrame(g, 1);
                MainCanvas.drawText(g, 0x4c, 6, "设置", hanziChars, hanziImage);

                // The count drops before the test, so after a completed sequence sets it to 10,
                // the next frames see 9, 8 and so on down to 0. The odd values 9, 7, 5, 3 and 1
                // blank the screen, giving five black frames between normal ones, and keys are
                // ignored on those frames.
                if (screenFlash > 0)
                {
                    screenFlash--;
                }
                if (screenFlash % 2 == 1)
                {
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, 176, 208);
                    g.fillRect(0, 0, 176, 208);
                }
                else
                { // 闪烁时不再进行操作
                    // 1 秒内依次按下 cheatKeys 中的按键
                    if ((MainCanvas.keysPressed & cheatKeys[keyCount]) != 0L)
                    {
                        // keyCount indexes cheatKeys in the test above, so it has to be set back to
                        // 0 at 4 before the next frame looks it up. Each matching frame advances
                        // one step, so the repeated last entry needs two separate presses. A
                        // non-matching key does not reset the count; only more than 1000 ms
                        // without a matching press does.
                        keyCount++;
                        keyTime = System.currentTimeMillis();
                    }
                    else
                    {
                        // After a partial sequence, non-matching frames keep the count until more
                        // than 1000 ms have passed since the last match. Because keyTime is 0 on
                        // entry, the count is cleared at once until the first match.
                        if (System.currentTimeMillis() - keyTime > 1000)
                        {
                            keyCount = 0;
                        }
                    }

                    // 序列完整时切换开关并闪屏
                    if (keyCount == 4)
                    {
                        // Four matches in a row flip MainCanvas.cheatEnabled, restart the sequence
                        // and start the 10-frame flash.
                        MainCanvas.cheatEnabled = !MainCanvas.cheatEnabled;
                        keyCount = 0;
                        screenFlash = 10; // 闪烁10次
                    }
                    showSettings(g);

                    if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
                    { // 返回开始界面
                        screen = SCREEN_MAIN;
                        menuIndex = 0;
                        // Settings are written only when leaving this screen with the right soft
                        // key, and the current ranking is written with them.
                        saveRecords(); // 保存设置
                    }
                }
                break;
            case SCREEN_HELP :

                // 展示游戏帮助
                drawFrame(g, 1);
                showHelp(g);
                if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
                {
                    screen = SCREEN_MAIN;
                    menuIndex = 0;
                }
                break;
            case SCREEN_RANKING :

                // 展示游戏名人堂
                drawFrame(g, 1);

                g.setClip(0, 0, 176, 180);
                int offsetY = 16;
                // The table slides up two pixels per frame. At rankingFrame 0, offsetY is 116 and
                // rows start at 151, so only the rows at 151 and 167 fit above 180. After 50
                // frames it settles at 16 and rows start at 51.
                offsetY += (100 - rankingFrame * 2);
                if (offsetY < 16)
                {
                    offsetY = 16;
                }

                //绘制名人堂标题
                MainCanvas.drawText(g, 0x45, 6, "名人堂", hanziChars, hanziImage);
                offsetY += 35;
                //绘制名人堂内容
                g.setColor(0xffffff);
                g.setClip(0, 0, 176, 208);
                // Rows are 16 pixels apart and stop once offsetY reaches 180. At rest the rows
                // start at 51, 67, and so on up to 163, which is all eight rows.
                for (int i = 0; i < 8 && offsetY < 180; offsetY += 16, i++)
                {
                    int drawX = 30;
                    // 分数补足6位
                    String buf = "";
                    int score = rankScores[i];
                    // Takes the six lowest decimal digits, least significant first, so 500 becomes
                    // "000500". Digits above the sixth do not appear.
                    for (int j = 0; j < 6; j++)
                    {
                        buf = (score % 10) + buf;
                        score /= 10;
                    }

                    // 名字/等级/分数，本次结果所在行闪烁
                    if (i == highlightRank && rankingFrame % 2 == 0 || i != highlightRank)
                    {
                        // Name, level and score go in columns at x 30, 60 and 90 in the ASCII
                        // font; a level of 5 shows as "lv5".
                        String lv = "lv" + rankLevels[i];
                        drawText(g, "" + rankNames[i], drawX, offsetY);
                        drawX += 30;

                        drawText(g, lv, drawX, offsetY);
                        drawX += 30;
                        drawText(g, buf, drawX, offsetY);
                    }
                }

                //名人堂滚动
                rankingFrame++;

                if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
                {
                    screen = SCREEN_MAIN;
                    menuIndex = 0;
                }

                break;
            case SCREEN_ABOUT :

                // 展示游戏关于
                drawFrame(g, 1);
                MainCanvas.drawText(g, 0x4c, 6, "关于", hanziChars, hanziImage);
                // Rows are the font height plus 4 pixels apart; the comments below assume a
                // 12-pixel font, which gives 16.
                int lineSpacing = g.getFont().getHeight() + 4;
                int lineIndex = aboutScroll / (lineSpacing) - 5;
                // With a 12-pixel font, lineSpacing is 16 and 0xa7 / 16 gives 10 row slots.
                int lineMax = (0xa7 / lineSpacing);
                // The clip starts at y 25, below the title band, so rows that scroll upward never
                // draw over the title.
                g.setClip(0, 0x19, 176, 0xc5);

                for (int i = 0; i < lineMax; i++)
                {
                    // Rows move up one pixel per frame as aboutScroll grows, and jump back by
                    // lineSpacing when the next line starts. Rows between y = 35 and 175 are drawn
                    // white; the rest are gray.
                    int y = 0x1e + i * lineSpacing + (11 - aboutScroll % (lineSpacing));
                    if (y >= 35 && y <= 175)
                    {
                        g.setColor(0xffffff);
                    }
                    else
                    {
                        g.setColor(0x808080);
                    }
                    // Negative indices are the blank lead-in slots but still advance lineIndex.
                    // Once lineIndex is non-negative, the modulo makes the list start again after
                    // its last line.
                    if (lineIndex >= 0)
                    {
                        lineIndex = lineIndex % aboutLines.length;
                        // Each line is centered by halving the width left over on the 176-pixel
                        // screen.
                        g.drawString(aboutLines[lineIndex], (176 - g.getFont().stringWidth(aboutLines[lineIndex])) >> 1, y, 0);
                    }
                    lineIndex++;
                }

                if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L)
                {
                    // aboutLines is rebuilt only by the main menu's about entry, and the draw loop
                    // reads it without a check, so this screen has to be entered through that
                    // entry.
                    aboutLines = null;
                    screen = SCREEN_MAIN;
                    menuIndex = 0;
                }
                aboutScroll++;

                break;
        }
    }

    /**
     * 加载名人堂及设置信息，记录损坏时删除记录库并使用默认名人堂。
     */
    public static void loadRecords()
    {
        RecordStore rs = null;
        try
        {
            int index = 0;
            // The store is opened with creation allowed, so a first run gets an empty store and
            // takes the default branch.
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() > 0)
            {
                // Record 1 holds eight 9-byte entries, each a 4-byte score, 3 name bytes, the
                // level and the stage byte, followed by difficulty, volume and optionFlag: 8 × 9 +
                // 3 = 75 bytes.
                byte[] data = rs.getRecord(1);
                for (int i = 0; i < 8; i++)
                {
                    // Score bytes are assembled low byte first. 500 is stored as 0xF4, 0x01, 0, 0
                    // and reads back as 0xF4 | 0x01 << 8 = 500.
                    rankScores[i] = (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8) | ((data[index + 2] & 0xff) << 16) | ((data[index + 3] & 0xff) << 24);
                    index += 4; // 分数
                    // Each name is rebuilt from its three stored bytes with the platform default
                    // encoding; the default names are three ASCII letters each.
                    rankNames[i] = new String(data, index, 3);
                    index += 3; // 名字
                    rankLevels[i] = (byte) (data[index] & 0xff);
                    index++; // 等级
                    rankStages[i] = (byte) (data[index] & 0xff);
                    index++;
                }
                difficulty = data[index++]; // 难度
                volume = data[index++]; // 音量
                optionFlag = data[index++];
            }
            else
            {
                // The default ranking is copied in and written at once, so the next load finds a
                // record and reads it.
                for (int i = 0; i < 8; i++)
                {
                    rankScores[i] = defaultScores[i];
                    rankLevels[i] = defaultLevels[i];
                    rankNames[i] = defaultNames[i];
                    rankStages[i] = defaultStages[i];
                }
                difficulty = 2; // 难度
                volume = 3; // 音量
                optionFlag = 1;

                // 将数据存储到RecordStore
                byte[] data = new byte[75];
                for (int i = 0; i < 8; i++)
                {
                    int score = rankScores[i];
                    data[index] = (byte) (score & 0xff);
                    data[index + 1] = (byte) ((score >> 8) & 0xff);
                    data[index + 2] = (byte) ((score >> 16) & 0xff);
                    data[index + 3] = (byte) ((score >> 24) & 0xff);
                    index += 4; // 分数
                    data[index] = (byte) (rankNames[i].charAt(0));
                    data[index + 1] = (byte) (rankNames[i].charAt(1));
                    data[index + 2] = (byte) (rankNames[i].charAt(2));
                    index += 3; // 名字
                    data[index] = rankLevels[i];
                    index++; // 等级
                    data[index] = rankStages[i];
                    index++;
                }
                data[index++] = difficulty;
                data[index++] = volume;
                data[index++] = optionFlag;
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any exception while opening, reading or writing closes and deletes the whole store,
            // so the next start builds it again from defaults. Only the ranking arrays are reset
            // here; difficulty, volume and optionFlag keep whatever they held when the exception
            // was thrown.
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(recordStoreName);
                }
                catch (Exception ex)
                {
                }
            }

            for (int i = 0; i < 8; i++)
            {
                rankScores[i] = defaultScores[i]; // 分数
                rankLevels[i] = defaultLevels[i]; // 等级
                rankNames[i] = defaultNames[i]; // 名字
                rankStages[i] = defaultStages[i];
            }
        }
    }

    /**
     * 保存名人堂及设置信息。
     */
    public static void saveRecords()
    {
        try
        {
            // Writes the same 75-byte layout that loadRecords reads, so the two methods must
            // change together. Record 1 is overwritten when the store has records; otherwise the
            // data is added as a new record.
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            int index = 0;
            byte[] data = new byte[75];
            for (int i = 0; i < 8; i++)
            {
                int score = rankScores[i];
                data[index] = (byte) (score & 0xff);
                data[index + 1] = (byte) ((score >> 8) & 0xff);
                data[index + 2] = (byte) ((score >> 16) & 0xff);
                data[index + 3] = (byte) ((score >> 24) & 0xff);
                index += 4; // 分数
                // Only the low 8 bits of each name character are kept, so a name round-trips
                // unchanged only when its three characters each fit in one byte.
                data[index] = (byte) (rankNames[i].charAt(0));
                data[index + 1] = (byte) (rankNames[i].charAt(1));
                data[index + 2] = (byte) (rankNames[i].charAt(2));
                index += 3; // 名字
                data[index] = rankLevels[i];
                index++; // 等级
                data[index] = rankStages[i];
                index++;
            }
            data[index++] = difficulty;
            data[index++] = volume;
            data[index++] = optionFlag;
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
            // Exceptions are swallowed, so a failed save is not reported and the values in memory
            // stay as they are.
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
}
