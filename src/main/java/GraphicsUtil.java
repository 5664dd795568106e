import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and text helpers. The fields hold the clip and offset last computed by
 * drawTransformedRegion, and the split text state shared by splitSectorText and drawSectorText.
 */
public class GraphicsUtil
{
   public static int clipWidth;

   public static int m_clipHeight;

   public static int m_offsetX;

   public static int m_offsetY;

   public static int[] spareBuffer;

   public static final byte[] pingPongSteps;

   public static final byte[] frameSequence;

   /**
    * Holds begin and end index pairs, so segment k spans [sectorBounds[2k], sectorBounds[2k+1]).
    * The 80 slots made in the static block are replaced by a larger array for longer texts.
    */
   public static int[] sectorBounds;

   public static String sectorText;

   public static int sectorCount;

   public static String[] textStrings;

   public static int m_moveStringX;

   /***************************************************************************
     * 描述 计算绘图变换
     * @param x boolean       X是否翻转
     * @param y boolean       Y是否翻转
     * @param rotate boolean  是否旋转90度
     * @return int  变换方式编号(供drawTransformedRegion使用)
     **************************************************************************/
    public static int getTransformFlags(boolean x, boolean y, boolean rotate)
    {
        // The codes returned here are the ones drawTransformedRegion switches on. Rotated results
        // (8, 32, 64, 16) make it swap the clip width and height.
        if ((!x) && (!y))
        {
            return rotate ? 8 : 0;
        }
        if ((x) && (!y))
        {
            return rotate ? 32 : 1;
        }
        if ((!x) && (y))
        {
            return rotate ? 64 : 2;
        }
        return rotate ? 16 : 3;
    }

    /***************************************************************************
     * 描述 绘制经过变换后的图像, 宽或高为负时不绘制
     * @param x int           绘制X
     * @param y int           绘制Y
     * @param w int           绘制图像宽
     * @param h int           绘制图像高
     * @param srcX int        源图起始X
     * @param srcY int        源图起始Y
     * @param image Image     源图引用
     * @param g Graphics      绘图引用
     * @param transform int   变换方式编号
     **************************************************************************/
    public static void drawTransformedImage(int x, int y, int w, int h, int srcX, int srcY, Image image, Graphics g, int transform)
    {
        // A zero width or height still gets through and sets an empty clip.
        if ((w < 0) || (h < 0))
        {
            return;
        }
        drawTransformedRegion(x, y, w, h, srcX, srcY, image, g, transform);
    }

    /***************************************************************************
     * 描述 绘制经过变换后的图像
     * @param x int           绘制X
     * @param y int           绘制Y
     * @param paintW int      绘制图像宽
     * @param paintH int      绘制图像高
     * @param srcX int        源图起始X
     * @param srcY int        源图起始Y
     * @param image Image     源图引用
     * @param g Graphics      绘图引用
     * @param transform int   变换方式编号
     **************************************************************************/
    public static void drawTransformedRegion(int x, int y, int paintW, int paintH, int srcX, int srcY, Image image,
        Graphics g, int transform)
    {
        // The clip is left set on g after drawing, and the static fields keep the values computed
        // for this call.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        clipWidth = paintW;
        m_clipHeight = paintH;
        m_offsetX = srcX;
        m_offsetY = srcY;
        // A DirectGraphics transform flips or rotates the whole image, not just the wanted region,
        // so the source offset is mirrored to match. Example: image width 100, srcX 10, paintW 20
        // gives m_offsetX 70. Unlisted codes draw unchanged.
        switch (transform)
        {
            case 0:
            default:
                break;
            case 1:
                transform = DirectGraphics.FLIP_HORIZONTAL;
                m_offsetX = image.getWidth() - srcX - paintW;
                break;
            // Codes 4 and 3 both map to a 180 degree rotation.
            case 4:
            case 3:
                transform = DirectGraphics.ROTATE_180;
                m_offsetX = image.getWidth() - srcX - paintW;
                m_offsetY = image.getHeight() - srcY - paintH;
                break;
            case 2:
                transform = DirectGraphics.FLIP_VERTICAL;
                m_offsetY = image.getHeight() - srcY - paintH;
                break;
            case 8:
                // After a quarter turn the on-screen region is paintH wide and paintW high, so the
                // clip sizes are swapped.
                clipWidth = paintH;
                m_clipHeight = paintW;
                transform = DirectGraphics.ROTATE_270;
                m_offsetX = image.getHeight() - srcY - paintH;
                m_offsetY = srcX;
                break;
            // Code 9 is an alias of 64.
            case 9:
            case 64:
                m_offsetX = image.getHeight() - srcY - paintH;
                m_offsetY = image.getWidth() - srcX - paintW;
                clipWidth = paintH;
                m_clipHeight = paintW;
                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
                break;
            case 16:
                clipWidth = paintH;
                m_clipHeight = paintW;
                transform = DirectGraphics.ROTATE_90;
                m_offsetX = srcY;
                m_offsetY = image.getWidth() - srcX - paintW;
                break;
            // Code 17 is an alias of 32.
            case 17:
            case 32:
                clipWidth = paintH;
                m_clipHeight = paintW;
                m_offsetX = srcY;
                m_offsetY = srcX;
                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                break;
        }
        g.setClip(x, y, clipWidth, m_clipHeight);
        // Code 0 goes through plain Graphics. 20 is TOP | LEFT.
        if (transform == 0)
        {
            g.drawImage(image, x - m_offsetX, y - m_offsetY, 20);
        }
        else
        {
            dg.drawImage(image, x - m_offsetX, y - m_offsetY, 20, transform);
        }
    }

    /***************************************************************************
     * 描述 以颜色color来填充屏幕
     * @param g Graphics  绘图引用
     * @param color int   填充的颜色
     **************************************************************************/
    public static void fillScreen(Graphics g, int color)
    {
        // Assumes a 240x320 screen. The clip is reset so earlier clipped draws don't limit the
        // fill.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /***************************************************************************
     * 描述 填充颜色
     * @param g Graphics  绘图引用
     * @param x int       起始x
     * @param y int       起始y
     * @param w int       矩形宽
     * @param h int       矩形高
     * @param color int   填充的颜色
     **************************************************************************/
    public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
    {
        // Leaves the clip set to this rectangle.
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /***************************************************************************
     * 描述 图像剪裁绘制
     * @param x int       起始x
     * @param y int       起始y
     * @param w int       矩形宽
     * @param h int       矩形高
     * @param vx int      虚拟x
     * @param vy int      虚拟y
     * @param img Image   源图像引用
     * @param g Graphics  绘图引用
     **************************************************************************/
    public static void drawClippedImage(int x, int y, int w, int h, int vx, int vy, Image img, Graphics g)
    {
        // Shows the part of img starting at (vx, vy) in the box at (x, y). The clip stays set
        // afterwards.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - vx, y - vy, 20);
    }

    /***************************************************************************
     * 描述 绘制文字
     * @param s String  欲绘制的stirng
     * @param g Graphics  绘图引用
     * @param x int       起始x
     * @param y int       起始y
     * @param color int   颜色
     * @param anchor int  对齐方式
     **************************************************************************/
    public static void drawText(String s, Graphics g, int x, int y, int color, int anchor)
    {
        g.setColor(color);
        g.setFont(GameScreen.font);
        g.drawString(s, x, y, anchor);
    }

    /***************************************************************************
     * 描述 绘制文字
     * @param s String    欲绘制的stirng
     * @param g Graphics  绘图引用
     * @param x int       起始x
     * @param y int       起始y
     * @param color int   颜色
     * @param leftTopColor int      左上沿颜色, 为负时不绘制
     * @param rightBottomColor int  右下沿颜色, 为负时不绘制
     * @param anchor int  对齐方式
     **************************************************************************/
    public static void drawOutlinedText(String s, Graphics g, int x, int y, int color, int leftTopColor, int rightBottomColor, int anchor)
    {
        // Edge copies are drawn first so the main colour ends on top. Any negative edge colour
        // skips that pair of copies.
        g.setClip(0, 0, 240, 320);
        g.setFont(GameScreen.font);
        if (leftTopColor >= 0)
        {
            g.setColor(leftTopColor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        if (rightBottomColor >= 0)
        {
            g.setColor(rightBottomColor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /***************************************************************************
     * 描述 绘制文字
     * @param s String    欲绘制的stirng
     * @param g Graphics  绘图引用
     * @param x int       起始x
     * @param y int       起始y
     * @param color int   颜色
     * @param leftBottomColor int   右下与左上两个斜角方向的阴影颜色, 为负时不绘制
     * @param anchor int  对齐方式
     **************************************************************************/
    public static void drawShadowedText(String s, Graphics g, int x, int y, int color, int leftBottomColor, int anchor)
    {
        g.setClip(0, 0, 240, 320);
        g.setFont(GameScreen.font);
        // One diagonal colour is drawn at both +1,+1 and -1,-1.
        if (leftBottomColor >= 0)
        {
            g.setColor(leftBottomColor);
            g.drawString(s, x + 1, y + 1, anchor);
            g.drawString(s, x - 1, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    static
    {
        spareBuffer = new int[11];
        pingPongSteps = new byte[] { 2, 4, 3, 5 };
        frameSequence = new byte[] { 0, 1, 2, 3, 4, 3, 2, 1 };
        sectorBounds = new int[80];
    }

    /***************************************************************************
     * 描述 载入一个字符串
     * @param sData String  文字数据地址
     **************************************************************************/
    public static void loadStrings(String sData)
    {
        try
        {
            // The data holds a short count followed by that many UTF strings.
            DataInputStream dis = new DataInputStream(GraphicsUtil.class.getResourceAsStream(sData));
            int nStrings = dis.readShort();
            textStrings = new String[nStrings];
            for (int i = 0; i < nStrings; i++)
            {
                textStrings[i] = dis.readUTF();
            }
            dis.close();
        }
        catch (Exception e)
        {
            System.out.println("loadNormalString error!!!");
            e.printStackTrace();
        }
    }

    /***************************************************************************
     * 描述 得到一个字符串
     * @param stringID int  欲获得的字符串在txt文件中的序号
     * @return String  获得的字符串
     **************************************************************************/
    public static String getString(int stringID)
    {
        // An out-of-range ID returns the literal text "null" rather than a null reference, so
        // callers can concatenate it.
        if ((stringID >= 0) && (stringID < textStrings.length))
        {
            return textStrings[stringID];
        }
        GameScreen.logError("m_txtData ID 越界! strID: " + stringID);
        return "null";
    }

    /***************************************************************************
     * 描述 将句子按宽度及换行符拆分为若干段
     * @param s String  句子
     * @param font Font  字体
     * @param clipWidth int  将句子剪裁到的宽度
     * @return boolean  句子为null时返回false
     **************************************************************************/
    public static boolean splitSectorText(String s, Font font, int clipWidth)
    {
        if (s == null)
        {
            return false;
        }
        sectorText = s;
        // The clip width is raised to at least one wide glyph, so each segment can hold a
        // character.
        int charWidth = font.charWidth('哈');
        if (clipWidth < charWidth)
        {
            clipWidth = charWidth;
        }
        int len = s.length();
        // Each character can end at most one segment, so len + 1 pairs always fit.
        if (sectorBounds.length < (len + 1) << 1)
        {
            sectorBounds = new int[(len + 1) << 1];
        }
        // The first character's width is counted before the loop, so a segment never starts empty.
        int lineWidth = len > 0 ? font.charWidth(s.charAt(0)) : 0;
        sectorCount = 0;
        sectorBounds[0] = 0;
        char lastChar = ' ';
        for (int i = 1; i < len; i++)
        {
            char ch = s.charAt(i);
            lineWidth += font.charWidth(ch);
            if ((lineWidth > clipWidth) || (ch == '\n'))
            {
                sectorBounds[(sectorCount << 1) + 1] = i;
                sectorCount += 1;
                // A newline ends the segment at its own index, and the next segment begins just
                // after it. A wrapped character begins the next segment, so its width is kept.
                lineWidth = (ch == '\n') ? 0 : font.charWidth(ch);
                sectorBounds[sectorCount << 1] = (ch == '\n') ? i + 1 : i;
            }
        }
        // Closes the last open segment at the string end, so sectorCount is always at least 1
        // after a call.
        sectorBounds[(sectorCount << 1) + 1] = len;
        sectorCount += 1;
        return true;
    }

    /***************************************************************************
     * 描述 绘制一个句子
     * @param sectorID int  句子序号
     * @param g Graphics  绘图引用
     * @param x int       起始x
     * @param y int       起始y
     * @param color int   颜色
     * @param anchor int  对齐方式
     **************************************************************************/
    public static void drawSectorText(int sectorID, Graphics g, int x, int y, int color, int anchor)
    {
        if ((sectorID < 0) || (sectorID >= sectorCount))
        {
            GameScreen.logError("drawSectorString() sectorID: " + sectorID + " ,sectorNum: " + sectorCount);
            return;
        }
        int begin = sectorBounds[sectorID << 1];
        int end = sectorBounds[(sectorID << 1) + 1];
        g.setColor(color);
        // Uses whatever font is current on g.
        g.drawSubstring(sectorText, begin, end - begin, x, y, anchor);
    }

    /***************************************************************************
     * 描述 滚动条绘制文字
     * @param s String    欲绘制的stirng
     * @param g Graphics  绘图引用
     * @param x int       起始x
     * @param y int       起始y
     * @param width int   绘图区域宽
     * @param color int   颜色
     * @param near boolean 超出宽度时是否滚动显示, 否则截断并加省略号
     * @param anchor int  对齐方式
     **************************************************************************/
    public static void drawScrollingText(String s, Graphics g, int x, int y, int width, int color, boolean near, int anchor)
    {
        g.setColor(color);
        g.setFont(GameScreen.font);
        if (g.getFont().stringWidth(s) <= width)
        {
            g.drawString(s, x, y, anchor);
        }
        else if (near)
        {
            g.setClip(x, y, width, 320);
            int drawX = x + --m_moveStringX;
            if (m_moveStringX < -g.getFont().stringWidth(s))
            {
                drawX = x + g.getFont().stringWidth(s);
                m_moveStringX = g.getFont().stringWidth(s);
            }
            g.drawString(s, drawX, y, anchor);
            g.setClip(0, 0, 240, 320);
        }
        else
        {
            // The truncated form drops the last two characters and appends "...", so it is not
            // fitted to width.
            g.drawString(s.substring(0, s.length() - 2) + "...", x, y, anchor);
        }
    }
}
