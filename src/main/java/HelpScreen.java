/*
 * Runs a scrolling help and high score page and a credits page that scrolls by itself, keeping all
 * position state in static fields. enterMode records the scene to return to and, for scene 7,
 * builds the high score text; buildPage wraps that text through GraphicsUtil.splitSectorText so
 * that paintHelp can draw it one segment at a time. scrollUp and scrollDown move scrollY in 10
 * pixel steps and keep it in bounds. paintCredits moves its list up 2 pixels per call and starts
 * it again once the list has passed the top. The 15 scores are read from and written to streams
 * the caller supplies, and submitScore saves progress when a slot improves.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class HelpScreen
{
    public static int[] highScores;

    /**
     * Each wrapped line takes the font height plus 2 pixels of spacing; visibleLines is how many
     * such lines fit in a 280 pixel window. For example, a 12 pixel font gives lineHeight 14 and
     * visibleLines 20.
     */
    public static final int lineHeight = GameScreen.fontHeight + 2;

    public static final int visibleLines = 280 / lineHeight;

    public static int scrollIndex;

    public static int scrollY;

    public static int helpPage;

    public static byte returnScene;

    public static String[] helpTitlesCn =
        { "== 帮助 ==", "== 操作说明 ==", "== 高分榜 ==" };

    public static String[] helpTitlesTw =
        { "== 幫助 ==", "== 操作說明 ==", "== 高分榜 ==" };

    public static String[] helpTitlesEn =
        { "== Help ==", "== Instructions ==", "== High Socres ==" };

    public static String[] creditsCn =
        { "版权所属:", "示例工作室", "游戏出品", "", "客服电话:", "000-00000000", "", "客服邮箱:", "service@studio.example" };

    public static String[] creditsTw =
        { "版權所屬:", "示例工作室", "遊戲出品", "", "客服電話:", "000-00000000", "", "客服郵箱:", "service@studio.example" };

    public static String[] creditsEn =
        { "Copyright Reserved:", "Example Studio", "Games", "v1.0", "Tele:", "000-00000000", "", "E-mail:",
            "service@studio.example" };

    public static final String[] helpTexts =
        { "导航键上下左右：移动", "功能左键:     确定", "功能右键:     返回", "中心键或5键：  攻击", "数字1键： 必杀、连击" };

    public static int lineCount;

    public static int drawY;

    public static int creditsOffset;

    public static void enterMode(int fromScene, int scene)
    {
        returnScene = (byte) fromScene;
        GameEngine.setPendingScene(scene);
        // Scene 7 is the only one that builds the high score page. Any other scene restarts the
        // credits scroll.
        if (scene == 7)
        {
            buildPage(2);
        }
        else
        {
            creditsOffset = 0;
        }
    }

    public static void exitScreen()
    {
        GameEngine.clearSoftKeys();
        GameEngine.setPendingScene(returnScene);
        GameEngine.returnToMenu();
    }

    public static void buildPage(int pageId)
    {
        // Pages 0 and 1 leave this string empty, which splitSectorText turns into one empty
        // segment, so lineCount is 1.
        String sectorText = "";
        switch (pageId)
        {
            case 0:
            case 1:
                break;
            case 2:
                // Needs loadStrings and readHighScores to have run first, because both the label
                // strings and highScores are read here. Each score ends with a newline, so the
                // text splits into at least 16 segments, and more if a line wraps past 204 pixels.
                for (int i = 0; i < 15; i++)
                {
                    sectorText += GraphicsUtil.getString(26 + i) + " : " + highScores[i] + "\n";
                }
                sectorText += GraphicsUtil.getString(222) + totalScore();
                break;
            default:
                break;
        }
        GraphicsUtil.splitSectorText(sectorText, GameScreen.font, 204);
        lineCount = GraphicsUtil.sectorCount;
        scrollIndex = 0;
        helpPage = pageId;
        // 26 is the top of the text window, just below the title, so every page starts scrolled to
        // the top.
        scrollY = 26;
    }

    public static void paintHelp(Graphics g)
    {
        // No title is drawn when otherLanguage is set but neither traditionalChinese nor english
        // is.
        if (!GameScreen.otherLanguage)
        {
            GraphicsUtil.drawText(helpTitlesCn[helpPage], g,
                    (240 - GameScreen.font.stringWidth(helpTitlesCn[helpPage])) >> 1, 4, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
        else if (GameScreen.traditionalChinese)
        {
            GraphicsUtil.drawText(helpTitlesTw[helpPage], g,
                    (240 - GameScreen.font.stringWidth(helpTitlesTw[helpPage])) >> 1, 4, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
        else if (GameScreen.english)
        {
            GraphicsUtil.drawText(helpTitlesEn[helpPage], g,
                    (240 - GameScreen.font.stringWidth(helpTitlesEn[helpPage])) >> 1, 4, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
        drawY = scrollY;
        // drawSectorText reads the text and bounds shared in GraphicsUtil, so another call to
        // splitSectorText after buildPage would change what is drawn here.
        g.setClip(0, 26, 240, lineHeight * visibleLines);
        for (int i = 0; i < lineCount; i++)
        {
            // Only lines that overlap the window are drawn, but drawY advances in both branches so
            // that later lines keep their positions.
            if ((drawY + lineHeight >= 26)
                    && drawY <= (26 + lineHeight * visibleLines))
            {
                GraphicsUtil.drawSectorText(i, g, 120, drawY, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                drawY += lineHeight;
            }
            else
            {
                drawY += lineHeight;
            }
        }
        if (canScrollDown())
        {
            GameEngine.drawDownArrow(112, 306);
        }
        if (canScrollUp())
        {
            GameEngine.drawUpArrow(122, 305);
        }
    }

    public static boolean canScrollDown()
    {
        // True while the bottom of the text lies below the bottom of the window, at 26 +
        // lineHeight * visibleLines.
        return scrollY + lineCount * lineHeight > (26 + lineHeight * visibleLines);
    }

    public static boolean canScrollUp()
    {
        return scrollY < 26;
    }

    public static void scrollDown()
    {
        scrollY -= 10;
        if (!canScrollDown())
        {
            // On overshoot, a page that was still at the top (its text fits) goes back to 26;
            // otherwise the text bottom is aligned to the window bottom. With lineHeight 14,
            // visibleLines 20 and 25 lines, the window bottom is 306 and the text is 350 pixels
            // tall, so scrollY stops at 306 - 350 = -44.
            scrollY = scrollY + 10 == 26 ? 26 : 26 + lineHeight * visibleLines - lineCount * lineHeight;
        }
    }

    public static void scrollUp()
    {
        scrollY += 10;
        if (!canScrollUp())
            scrollY = 26;
    }

    public static void paintCredits(Graphics g)
    {
        GraphicsUtil.drawText(GraphicsUtil.getString(206), g,
                (240 - GameScreen.font.stringWidth(GraphicsUtil.getString(206))) >> 1, 4, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        // Lines start at y 290 and rise as creditsOffset falls; only those with 0 < y < 320 are
        // drawn, and the clip limits them to y 30 to 290.
        drawY = 290 + creditsOffset;
        g.setClip(0, 30, 240, 260);
        for (int i = 0; i < creditsCn.length; i++)
        {
            if (drawY < 320 && drawY > 0)
            {
                if (!GameScreen.otherLanguage)
                {
                    GraphicsUtil.drawText(creditsCn[i], g,
                            (240 - GameScreen.font.stringWidth(creditsCn[i])) >> 1, drawY, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                }
                else if (GameScreen.traditionalChinese)
                {
                    GraphicsUtil.drawText(creditsTw[i], g,
                            (240 - GameScreen.font.stringWidth(creditsTw[i])) >> 1, drawY, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                }
                else if (GameScreen.english)
                {
                    GraphicsUtil.drawText(creditsEn[i], g,
                            (240 - GameScreen.font.stringWidth(creditsEn[i])) >> 1, drawY, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                }
            }
            drawY += lineHeight;
        }
        creditsOffset -= 2;
        // drawY now lies one line below the last entry, so it falls below 0 only when the whole
        // list has scrolled off, and the next call starts again from 290.
        if (drawY < 0)
            creditsOffset = 0;
    }

    public static void paintEmpty(Graphics g)
    {
    }

    public static void readHighScores(DataInputStream dis)
    {
        // The array is always replaced by 15 zeros, so a null stream leaves every score at 0, and
        // a read that fails partway keeps the values read before it.
        highScores = new int[15];
        try
        {
            if (dis != null)
            {
                for (int i = 0; i < highScores.length; i++)
                {
                    highScores[i] = dis.readInt();
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    public static void writeHighScores(DataOutputStream dos)
    {
        try
        {
            if (dos != null)
            {
                for (int i = 0; i < highScores.length; i++)
                {
                    // Writes the same 15 ints in the order readHighScores reads them.
                    dos.writeInt(highScores[i]);
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    public static void submitScore(int rank, int score)
    {
        if (rank >= 0 && rank < 15)
        {
            // A slot keeps only its best score, and progress is saved only when it changes; an
            // index outside 0 to 14 is ignored.
            if (highScores[rank] < score)
            {
                highScores[rank] = score;
                GameEngine.saveProgress();
            }
        }
    }

    public static int totalScore()
    {
        int sum = 0;
        for (int i = 0; i < highScores.length; i++)
        {
            sum += highScores[i];
        }
        return sum;
    }
}
