/*
 * Runs the application's main loop and shared UI services: it keeps a stack of screens drawn by
 * one GameCanvas, loads images from a packed resource file into a cache, draws text from bitmap
 * fonts, and dispatches server replies. run() sets things up in a fixed order: it fills the image
 * cache from resources.pak, builds the four font tables from font images in that cache, then shows
 * the main canvas and opens screen 0. After that it loops, sleeping 100 ms between passes. Each
 * pass refreshes the clock label when the minute changes and, under ByteReader.queueLock, takes
 * one queued reply, switches on its type code to update GameCanvas state, dialogs and decision
 * timers, and then releases the slot. Nearly all state is static and shared by this loop, timer
 * threads and UI callbacks, and stackLock guards changes to the screen stack.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * Класс основного фрейма программы
 */
public class AppMain implements Runnable {
  
  public static String errorTag = "mobierror";
  public static String statusText = "";
  
  public static boolean busy = false;
  public static boolean waiting = false;

  public static boolean dirty = false;

  /**
   * Set by the constructor. loadResourcePack calls getClass().getResourceAsStream through it, so
   * an AppMain must be constructed before run() loads resources.
   */
  public static AppMain instance;
  
  /**
   * A new reader is created by each AppMain constructor. run() reads the reply queue only through
   * ByteReader's static members.
   */
  public static ByteReader messages;
  
  /**
   * Holds screens in push order, with the bottom at index 0 and the top at the last index.
   * pushScreen, popScreen, removeScreen, trimScreens and clearScreens change it inside stackLock.
   * Only Vector methods are called on it, so it is used as a plain list.
   */
  public static Vector screenStack = new Stack();
  
  /**
   * Set together with display by setMidlet. getDisplay returns null until then; playAlert checks
   * for that, but showScreen and clearScreen need setMidlet to have run first.
   */
  public static MIDlet midlet = null;
  public static Display display = null;
 
  /**
   * A standalone Displayable shown instead of the stack. While it is non-null, peekScreen,
   * getScreenAt, getScreenCount and getScreens report an empty stack, and the repaint helpers do
   * nothing.
   */
  public static Displayable currentScreen = null;
  
  /**
   * The one canvas that draws the screen stack. clearScreen, playAlert and run make it the
   * displayed Displayable, and repaintScreen repaints it synchronously.
   */
  public static GameCanvas mainScreen = new GameCanvas(null,null); 
  
  /**
   * Registers this object as the static instance and creates the message reader. Construction must
   * come before run(), because resource loading goes through instance.
   */
  public AppMain() {
    instance = this;
    messages = new ByteReader();
  }

  /**
   * Must be called before any method that shows a screen, because display is obtained here from
   * the MIDlet.
   */
  public static void setMidlet(MIDlet mainMidlet) {
    midlet = mainMidlet;
    display = Display.getDisplay(midlet);
  }

  /**
   * If GameCanvas.restoreDisplay is set, first brings the main canvas back and clears the flag, so
   * the switch happens once per request. It then plays a tone for 1000 ms at volume 100; any
   * exception from playTone is ignored. Without a display it does nothing at all.
   */
  public static void playAlert()
  {
    if (getDisplay() != null){
        if (GameCanvas.restoreDisplay){
            getDisplay().setCurrent(mainScreen);
            GameCanvas.restoreDisplay = false;
        }
        try {
         Manager.playTone(93,1000,100);
        } catch (Exception e) {
        }
    }
  }
    
  public static MIDlet getMidlet() {
    return midlet;
  }

  public static Display getDisplay() {
    return display;    
  }
  
  /**
   * Setting currentScreen hides the stack from the accessors below until clearScreen resets it to
   * null.
   */
  public static void showScreen( Displayable screen )
  {
    currentScreen = screen;    
    getDisplay().setCurrent( currentScreen );
  }
  
  /**
   * Returns to the canvas and makes the stack accessors work again. The stack itself is not
   * touched, so screens pushed while the standalone screen was up appear at once.
   */
  public static void clearScreen()
  {
    currentScreen = null;
    getDisplay().setCurrent( mainScreen );
  }
  
  /**
   * Appends screen as the new top under stackLock. Duplicates are not checked, so the same screen
   * can be pushed twice. The repaint runs after the lock is released, and only when no standalone
   * screen is shown.
   */
  public static void pushScreen( Displayable screen, boolean repaint )
  {
      synchronized ( stackLock )
      {
        screenStack.addElement( screen );
      }
          
      if ( repaint && currentScreen == null ) repaintScreen();
  }
  
  /**
   * serviceRepaints blocks until the queued paint has been handled, so the canvas is up to date
   * when this returns. It does nothing while a standalone screen is current.
   */
  public static void repaintScreen()
  {
    if ( currentScreen == null )
    {
      mainScreen.repaint();
      mainScreen.serviceRepaints();
    }
  }
  
  /**
   * Uses the same guard as repaintScreen, so the two behave the same. run() calls this when the
   * clock label changes.
   */
  public static void repaintCurrent()
  {
    if ( currentScreen == null )
    {
      repaintScreen();
    }
  }
  
  /**
   * Empties the stack and then pushes screen, leaving it as the only entry. Repainting follows
   * pushScreen's rules.
   */
  public static void replaceScreen( Displayable screen, boolean repaint )
  {
    clearScreens();
    pushScreen( screen, repaint );
  }
  
  /**
   * Never removes the bottom screen: with one or zero entries nothing happens. Example: a size of
   * 3 becomes 2 and, if no standalone screen is shown, the canvas repaints; a size of 1 stays 1
   * and nothing repaints.
   */
  public static void popScreen()
  {
    boolean repaint = false;
    
    //синхронизация потоков
      synchronized ( stackLock )
      {
        if ( screenStack.size() > 1 ) 
        {
          screenStack.setSize( screenStack.size()-1 );
          // At least one entry is left here, so the flag comes down to whether the canvas is the
          // shown view.
          repaint = !screenStack.isEmpty() && currentScreen == null;
        }
      }
      
      if ( repaint ) repaintScreen();
  }
  
  /**
   * Returns the last element, or null when the stack is empty or a standalone screen is shown. It
   * reads without taking stackLock.
   */
  public static Displayable peekScreen()
  {
    Displayable top = null;
    
    if ( !screenStack.isEmpty() && currentScreen == null )
    {
      top = (Displayable)screenStack.elementAt( screenStack.size()-1 );
    }
    
    return top;
  }
  
  /**
   * Index 0 is the bottom screen. An index out of range and a shown standalone screen both give
   * null.
   */
  public static Displayable getScreenAt( int i )
  {
    if ( i >= 0 && i < screenStack.size() )
    {
      return currentScreen == null ? (Displayable)screenStack.elementAt(i) : null;
    }
    else
      return null;
  }
  
  /**
   * Unlike getScreenAt, it ignores currentScreen and casts the entry to GameCanvas. It therefore
   * returns entries even while a standalone screen is shown, and an entry of another type throws
   * ClassCastException.
   */
  public static GameCanvas getStateAt( int i ) {
     if ( i >= 0 && i < screenStack.size() ) {
      return (GameCanvas) screenStack.elementAt(i);
     }
     else
       return null;
  }
  
  /**
   * Returns zero while a standalone screen is shown, which makes findScreenById skip the stack
   * entirely.
   */
  public static int getScreenCount()
  {
    return currentScreen == null ? screenStack.size() : 0;
  }
  
  /**
   * Removes only the first occurrence and returns whether one was found. A repaint needs the
   * canvas to be the shown view, repaint set, and at least one screen left.
   */
  public static boolean removeScreen( Displayable screen, boolean repaint )
  {
    boolean result = false;
    
    //синхронизация потоков
      synchronized ( stackLock )
      {
        result = screenStack.removeElement( screen );
      }
        
      if ( currentScreen == null && repaint && screenStack.size() > 0 ) repaintScreen();
      
      return result;
  }
  
  /**
   * Keeps only the bottom entry at index 0, and an empty stack stays empty. Example: 4 screens
   * become 1, then the canvas repaints if asked and visible.
   */
  public static void trimScreens( boolean repaint ) {
    //синхронизация потоков
      synchronized ( stackLock )
      {
        if ( !screenStack.isEmpty() ) screenStack.setSize( 1 );
      }
         
      if ( repaint && currentScreen == null ) repaintScreen();
  }
  
  /**
   * Guards writes to screenStack and the copy in getScreens. It is final, so every thread
   * synchronizes on the same object.
   */
  public static final Object stackLock = new Object();
  
  /**
   * Empties the stack without repainting. replaceScreen relies on pushScreen for the repaint.
   */
  public static void clearScreens() {
     //синхронизация потоков
      synchronized ( stackLock )
      {
        screenStack.removeAllElements();
      }
  }
  
  /**
   * Copies the stack under the lock, so the caller gets a snapshot that later pushes or pops
   * cannot change. copyInto throws ArrayStoreException if an entry is not a GameCanvas. While a
   * standalone screen is shown, an empty array is returned.
   */
  public static GameCanvas[] getScreens()
  {
    //синхронизация потоков
      synchronized ( stackLock )
      {
        GameCanvas[] screens;
        if ( currentScreen == null )
        {
          screens = new GameCanvas[screenStack.size()];
          screenStack.copyInto( screens );
        }
        else
        {
          screens = new GameCanvas[0];
        }
        return screens;
      }
  }
  
  //
  // ***************************************************************************


  public static Image loadImage(int imageNumber) {
    // Indexes outside imageNames give null, so indexOfImageName's -1 becomes null here. Valid
    // indexes go to the cache, whose array must already exist; initResources creates it.
    if (imageNumber < 0||imageNumber >= imageNameCount) return null;
    else return loadImageCached(imageNumber, ".png");
  }

  /**
   * Base names of resource images. A name's position is its image number, so loadImage(6) falls
   * back to "/f.png" when cache slot 6 is empty. Reordering these 39 entries changes which image
   * every numeric caller and loadFontTables receive.
   */
  private static final String[] imageNames = new String[] {
    "ad","al","ar","au","cc","ce","f","fb","fc","fn","fs","fw","ia","ic","ich","icp","id","ida","ie","ig","ih","in","io","ior","iq","ira","is","isi","lal","ral","rc","rcw","re","rew","w","wn","wni","wnn","wno"
  };

  /**
   * Sets the size of both imageCache and resourceImages to the number of names.
   */
  private static final int imageNameCount = imageNames.length;

  /**
   * Linear search using exact, case-sensitive comparison. Returns the first matching position, or
   * -1 when none matches; a null argument makes compareTo throw NullPointerException.
   */
  public static int indexOfImageName(String imageName){
      for(int i = 0; i < imageNames.length; i++) {
          if(imageNames[i].compareTo(imageName) == 0){
              return i;
          };
      };
      return -1;
  }
  
  /**
   * Slot i holds the image for imageNames[i] once loaded. reloadImageCache replaces the whole
   * array.
   */
  private static Image[] imageCache;

  /**
   * Returns a cached image at once. Otherwise it asks for garbage collection and loads "/" + name
   * + suffix from the application's resources. On OutOfMemoryError it rebuilds the cache, which
   * drops images loaded from files since the last rebuild, and tries once more; a second
   * OutOfMemoryError propagates. An IOException such as a missing file leaves im null, so null is
   * returned, nothing is cached, and the next call tries again.
   */
  private static Image loadImageCached(int imageNumber, String suffix) {
    Image im = null;
    if (imageCache[imageNumber] != null) {
      return imageCache[imageNumber];
    };
    try {
      try {
          System.gc();
        im = Image.createImage("/" + imageNames[imageNumber] + suffix);
      } catch (OutOfMemoryError e) {
          reloadImageCache();
          im = Image.createImage("/" + imageNames[imageNumber] + suffix);
      }
    } catch (IOException e) {
        
    }
    if (im != null) {
      imageCache[imageNumber] = im;
    }
    return im;
  }

  /**
   * Allocates a new cache, asks for collection and waits 300 ms, then seeds every slot from
   * resourceImages, so slots filled from the pack are served without file access. loadResourcePack
   * must have run first, or resourceImages is null and arraycopy throws NullPointerException.
   */
  public static void reloadImageCache(){
        imageCache = new Image[imageNameCount];
        System.gc();
        try {
            // Gives the collector time before the copy. An interrupt only shortens the wait.
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        System.arraycopy(resourceImages, 0, imageCache, 0, imageNameCount); // первые 39 изображений берутся из массива resourceImages
  }

    /**
     * Images decoded from resources.pak, indexed by their order in the pack rather than by name.
     */
    private static Image[] resourceImages;

  /**
   * Reads resources.pak as a header followed by image data: a short count, then for each entry two
   * longs and a UTF name, then the entries' bytes back to back. Only the second long, the byte
   * length, is used to cut the data. Entry i becomes resourceImages[i], so the pack order must
   * follow imageNames and the count must not exceed it. An IOException stops reading and leaves
   * later slots null.
   */
  private static void loadResourcePack() {
        resourceImages = new Image[imageNameCount];
        InputStream is = instance.getClass().getResourceAsStream("/resources.pak");
        DataInputStream dis = new DataInputStream(is);
        try {
            int fileCount = dis.readShort();
            long[][] sourceSizes = new long[fileCount][2];
            String[] sourceNames = new String[fileCount];
            int maxLen = 0;            
            // Читаем заголовок ресурсного файла
            for(int i = 0; i < fileCount; i++) {
                sourceSizes[i][0] = dis.readLong();
                sourceSizes[i][1] = dis.readLong();
                // Tracks the largest entry length so that one buffer can serve every image.
                // Example: lengths 1200, 800 and 3000 give a 3000-byte buffer.
                maxLen = maxLen < sourceSizes[i][1]? (int) sourceSizes[i][1]: maxLen;
                sourceNames[i] = dis.readUTF();
            }
            byte[] buffer = new byte[maxLen];
            // Теперь по очереди читаем бинарные участки ресурсного файла - исходные изображения
            for(int i = 0; i < fileCount; i++) {
                // readFully reads exactly this entry's length, which keeps the stream positioned
                // at the next entry. A stream that ends early raises EOFException, which the catch
                // absorbs.
                dis.readFully(buffer, 0, (int) sourceSizes[i][1]);
                // createImage decodes only the given offset and length, so bytes left past that
                // length by a larger earlier entry are ignored.
                resourceImages[i] = Image.createImage(buffer, 0, (int) sourceSizes[i][1]);
            }
            dis.close();
            dis = null;
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Order matters: the pack must be decoded before reloadImageCache copies from it.
     */
    private void initResources() {
        loadResourcePack();
        reloadImageCache();
    }

//
// ***************************************************************************

//
//   Функции шрифта
//
  
  public static void setClipAt( Graphics g, int x, int y, int width, int height ) {
    // Each *At helper moves y down by 7 pixels, so a caller's y of 0 lands on Graphics row 7.
    // Clipping and drawing must both go through these helpers to stay lined up.
    g.setClip(x, y+7, width, height);
  }

  /**
   * Adds up each character's advance from the table of the chosen font. Sizes 2, 3 and 4 pick
   * medium, large and extra; any other size, including 0 and 1, uses the default table. Example:
   * in font 0, '5' maps to 53 - 32 + 141 = 162 and adds defaultAdvance[162], while in font 2 it
   * maps to 21. Before loadFontTables runs, every advance is 0.
   */
  public static int measureText( String text, int fontSize ) {
    int glyphCount;
    int[] advanceTable;
    switch(fontSize) {
        case(2):
            glyphCount = mediumGlyphCount; advanceTable = mediumAdvance;
            break;
        case(3):
            glyphCount = largeGlyphCount; advanceTable = largeAdvance;
            break;
        case(4):
            glyphCount = extraGlyphCount; advanceTable = extraAdvance;
            break;
        default:
            glyphCount = defaultGlyphCount; advanceTable = defaultAdvance;
    }
    int len = text.length();
    int totalWidth = 0;
    for (int i=0; i < len; i++) {
        char letter = text.charAt(i);
        int charNumber = charToGlyphIndex(letter, fontSize);
        if (charNumber < glyphCount && charNumber >= 0) {
            totalWidth += advanceTable[charNumber];
        } else {
            // Indexes outside the font's table add a fixed 3 pixels, the same as drawText moves
            // the pen.
            totalWidth += 3;
        }
    }
    return totalWidth;
  }

  
  /**
   * Byte version of measureText: the bytes are glyph indexes, used unchanged with no
   * charToGlyphIndex mapping. It starts at begin and stops at the first 0xFF byte. Each byte is
   * read unsigned, so 0x80 is index 128, and indexes at or above the font's glyph count add 3.
   */
  public static int measureBytes( byte[] text, int begin, int fontSize ){
    int glyphCount;
    int[] advanceTable;

    switch(fontSize) {
        case(2):
            glyphCount = mediumGlyphCount; advanceTable = mediumAdvance;
            break;
        case(3):
            glyphCount = largeGlyphCount; advanceTable = largeAdvance;
            break;
        case(4):
            glyphCount = extraGlyphCount; advanceTable = extraAdvance;
            break;
        default:
            glyphCount = defaultGlyphCount; advanceTable = defaultAdvance;
    }

    int totalWidth = 0;

    int i = begin;
    // Byte 0xFF is -1 as a signed byte, which is why the comparison uses the cast constant. The
    // text must contain this terminator; without it the loop runs off the array and throws
    // ArrayIndexOutOfBoundsException.
    while (text[i] != (byte)0xff) {
        int charNumber = text[i++] & 0xff;
        if (charNumber < glyphCount && charNumber >= 0) {
            totalWidth += advanceTable[charNumber];
        } else {
            totalWidth += 3;
        }
    }
    return totalWidth;
  }

  /**
   * Draws with the same 7-pixel shift as setClipAt, so an image drawn here lines up with a clip
   * set there.
   */
  public static void drawImageAt( Graphics g, Image img, int x, int y, int anc ) {
   g.drawImage(img, x, y+7, anc);
  }

  /**
   * Arc bounds are shifted by 7 in y like the other helpers.
   */
  public static void fillArcAt(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
    g.fillArc(x, y+7, width, height, startAngle, arcAngle);
  }

  /**
   * Filled rectangle shifted by 7 in y.
   */
  public static void fillRectAt(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y+7, w, h);
  }

  /**
   * Outline rectangle shifted by 7 in y.
   */
  public static void drawRectAt(Graphics g, int x, int y, int w, int h) {
    g.drawRect(x, y+7, w, h);
  }

  /**
   * Both endpoints are shifted by 7, so the slope is unchanged.
   */
  public static void drawLineAt(Graphics g, int x0, int y0, int x1, int y1) {
    g.drawLine(x0,y0+7,x1,y1+7);
  }

  /**
   * Maps a character to a glyph index. ASCII from space to 'z' counts from 0 at space, Cyrillic А
   * to я follows from 91, Ё and ё take fixed slots, and any other character becomes the space
   * glyph 0. Examples: 'A' gives 33 and 'Б' gives 92.
   */
  public static int charToGlyphIndex(char ch, int fontSize) {
      int glyphNumber;
      if (ch >= ' ' && ch <= 'z') { // Английские символы и спецзнаки
          // Only the default font (size 0) has separate glyphs for '.', '/' and the digits, stored
          // 141 places further on. Example: '0' maps to 16 + 141 = 157 instead of 16.
          if (ch >= '.' && ch <= '9' && fontSize == 0) { // цифры в основном шрифте
              glyphNumber = ch - spaceChar + 141;
          } else {
              glyphNumber = ch - spaceChar;
          }
      } else if(ch >= 'А' && ch <= 'я') {
          // Cyrillic А to я are contiguous in Unicode, so 'А' maps to 91 and 'я' to 154, just
          // under the 155-glyph limit of the smaller fonts.
          glyphNumber = 91 + ch - 'А';
      } else if (ch == '№') {
          glyphNumber = 78 - spaceChar; // вместо этого символа берется глиф буквы N
      } else if (ch == 'Ё') {
          // 96 is the index that 'Е' gets (91 + 5), so Ё is drawn with the Е glyph. Likewise, 128
          // for ё equals the index of е (91 + 32 + 5).
          glyphNumber = 96;
      } else if (ch == 'ё') {
          glyphNumber = 128;
      } else {
          // неизвестный символ заменяется пробелом
          glyphNumber = 32-spaceChar;
      }
      return glyphNumber;
  }

  /**
   * Half the font image's height, because each font image holds its glyphs in two rows. Sizes
   * other than 2, 3 and 4 use the default image, and loadFontTables must have set the images
   * first.
   */
  public static int getGlyphHeight(int fontSize) {
      if (fontSize == 0) {
          return defaultFontImage.getHeight()/2;
      } else {
          switch(fontSize) {
              case(2):
                  return mediumFontImage.getHeight()/2;
              case(3):
                  return largeFontImage.getHeight()/2;
              case(4):
                  return extraFontImage.getHeight()/2;
              default:
                  return defaultFontImage.getHeight()/2;
          }
      }
  }

  /**
   * Reads one base-36 digit written as 0-9 or capital A-Z: '7' gives 7 and 'B' gives 11. Any other
   * character, including lower case, gives 0.
   */
  public static int digitOrLetterValue(char sign) {
      if (sign >= '0' && sign <= '9') {
          return sign-'0';
      } else if (sign >= 'A' && sign <= 'Z') {
          return 10 + sign - 'A';
      } else {
          return 0;
      }
  }

  /**
   * Builds, for each of the four fonts, every glyph's source x and y within its image and its
   * advance width. Each image is treated as a grid of 2 rows by 91 columns in glyph order, so
   * glyph i sits in column i % 91 and row i / 91. Widths come from the matching code string: its
   * first character is a base width, and character i+1 adds to it for glyph i. It must run after
   * the image cache is filled, because it loads images 6, 9, 11 and 7.
   */
  public static void loadFontTables() {
        // Создаем четыре таблицы шрифтов различных размеров

        //  ------------------------------------------------------------------
        // |    DEFAULT
        // |


        int rows = 2;
        int columns = 91;
        // Image number 6 in imageNames order. If it is null, getWidth throws NullPointerException
        // and the whole table build stops.
        defaultFontImage = loadImage(6);
        int fontWidth = defaultFontImage.getWidth();
        int fontHeight = defaultFontImage.getHeight();
        defaultGlyphH = fontHeight/rows;
        // The cell width is the image width divided with integer division; for example, a
        // 910-pixel-wide image gives cells 10 pixels wide.
        defaultGlyphW = fontWidth/columns;

        int startWidth = digitOrLetterValue(defaultGlyphCodes.charAt(0));

        for (int i = 0; i < defaultGlyphCount; i++) {
            int offsetX = i%columns;
            int offsetY = i/columns;

            // Multiplying before dividing spreads rounding over the cells when the width is not a
            // multiple of 91. Example: width 910 and glyph 95 give column 4 and x = 910*4/91 = 40,
            // and row 1 gives y at half the image height.
            defaultOffsetX[i] = fontWidth*offsetX/columns;
            defaultOffsetY[i] = fontHeight*offsetY/rows;
            // Advance = the base from the first code character plus this glyph's digit. Example: a
            // base of 1 and digit '3' give 4 pixels.
            int glyphWidth = digitOrLetterValue(defaultGlyphCodes.charAt(i+1)) + startWidth;
            defaultAdvance[i] = glyphWidth;
        }


        //  ------------------------------------------------------------------
        // |    MEDIUM
        // |


        rows = 2;
        columns = 91;
        // Medium font, image 9, with the same grid and width scheme as the default font.
        mediumFontImage = loadImage(9);
        fontWidth = mediumFontImage.getWidth();
        fontHeight = mediumFontImage.getHeight();
        mediumGlyphH = fontHeight/rows;
        mediumGlyphW = fontWidth/columns;

        startWidth = digitOrLetterValue(mediumGlyphCodes.charAt(0));
        for (int i = 0; i < mediumGlyphCount; i++) {
            int offsetX = i%columns;
            int offsetY = i/columns;

            mediumOffsetX[i] = fontWidth*offsetX/columns;
            mediumOffsetY[i] = fontHeight*offsetY/rows;
            int glyphWidth = digitOrLetterValue(mediumGlyphCodes.charAt(i+1)) + startWidth;
            mediumAdvance[i] = glyphWidth;
        }


        //  ------------------------------------------------------------------
        // |    LARGE
        // |

        rows = 2;
        columns = 91;
        // Large font, image 11, built the same way.
        largeFontImage = loadImage(11);
        fontWidth = largeFontImage.getWidth();
        fontHeight = largeFontImage.getHeight();
        largeGlyphH = fontHeight/rows;
        largeGlyphW = fontWidth/columns;

        startWidth = digitOrLetterValue(largeGlyphCodes.charAt(0));
        for (int i = 0; i < largeGlyphCount; i++) {
            int offsetX = i%columns;
            int offsetY = i/columns;

            largeOffsetX[i] = fontWidth*offsetX/columns;
            largeOffsetY[i] = fontHeight*offsetY/rows;
            int glyphWidth = digitOrLetterValue(largeGlyphCodes.charAt(i+1)) + startWidth;
            largeAdvance[i] = glyphWidth;
        }


        //  ------------------------------------------------------------------
        // |    EXTRA LARGE
        // |

        rows = 2;
        columns = 91;
        // Extra large font, image 7, built the same way.
        extraFontImage = loadImage(7);
        fontWidth = extraFontImage.getWidth();
        fontHeight = extraFontImage.getHeight();
        extraGlyphH = fontHeight/rows;
        extraGlyphW = fontWidth/columns;

        startWidth = digitOrLetterValue(extraGlyphCodes.charAt(0));
        for (int i = 0; i < extraGlyphCount; i++) {
            int offsetX = i%columns;
            int offsetY = i/columns;

            extraOffsetX[i] = fontWidth*offsetX/columns;
            extraOffsetY[i] = fontHeight*offsetY/rows;
            int glyphWidth = digitOrLetterValue(extraGlyphCodes.charAt(i+1)) + startWidth;
            extraAdvance[i] = glyphWidth;
        }
    }

     /**
      * One character per width: index 0 is the shared base and index i+1 belongs to glyph i. Each
      * string therefore needs its glyph count plus one characters, or loadFontTables throws
      * StringIndexOutOfBoundsException. The characters are read with digitOrLetterValue.
      */
     public static String defaultGlyphCodes = "121345651223514123233333333113435644444454134454444455456555222532444443441342544343434354344444555444345343345355435665445444434454443454443433535456554354123233333333"
                                        ,mediumGlyphCodes = "121365671333512165355555555115554765554455135465555555557554262562444443541241744443434454436554647455566555555575757867558544435474444464444434545478565464"
                                        ,largeGlyphCodes = "132476782336623266466766666226566877777777277687777776778767363672666664662353866664646686657775868777778776776787878878578766656686666676666666867688685686"
                                        ,extraGlyphCodes = "132476782336623266466766666226566877777777277687777776778767363672666664662353866664646686657775868777778776776787878878578766656686666676666666867688685686";
                                        
     /**
      * The code point of a space, 32; ASCII glyph indexes count from it.
      */
     public static final char spaceChar = " ".charAt(0);
     
     /**
      * Glyph counts per font. The default font has 12 more, at indexes 155 to 166, for its
      * separate '.', '/' and digit glyphs.
      */
     public static final int  mediumGlyphCount = Integer.parseInt("155"),
                               largeGlyphCount = Integer.parseInt("155"),
                               extraGlyphCount = Integer.parseInt("155"),
                               defaultGlyphCount = Integer.parseInt("167");

     /**
      * Default-font tables indexed by glyph number. loadFontTables fills them; until then they are
      * zero.
      */
     public static int[] defaultAdvance = new int[defaultGlyphCount],
                          defaultOffsetX = new int[defaultGlyphCount],
                          defaultOffsetY = new int[defaultGlyphCount];

     /**
      * The font images are null until loadFontTables runs, and drawText and drawBytesText draw
      * nothing while the chosen image is null.
      */
     public static Image defaultFontImage;

        public static int defaultGlyphW;
        public static int defaultGlyphH;
        public static Image mediumFontImage;
        public static int[] mediumOffsetX = new int[mediumGlyphCount];
        public static int[] mediumOffsetY = new int[mediumGlyphCount];
        public static int[] mediumAdvance = new int[mediumGlyphCount];
        public static int mediumGlyphH;
        public static int mediumGlyphW;
        public static Image largeFontImage;
        public static int[] largeOffsetX = new int[largeGlyphCount];
        public static int[] largeOffsetY = new int[largeGlyphCount];
        public static int[] largeAdvance = new int[largeGlyphCount];
        public static int largeGlyphH;
        public static int largeGlyphW;
        public static Image extraFontImage;
        public static int[] extraOffsetX = new int[extraGlyphCount];
        public static int[] extraOffsetY = new int[extraGlyphCount];
        public static int[] extraAdvance = new int[extraGlyphCount];
        public static int extraGlyphH;
        public static int extraGlyphW;

        /**
         * Draws text from a bitmap font by clipping to one glyph cell at a time and drawing the
         * whole font image shifted so the wanted glyph lands in the clip. align 0 puts the left
         * edge at x, 1 centres the text on x, and any other value right-aligns it at x. Glyphs
         * wholly left of the clip are skipped but still move the pen, and drawing stops once the
         * pen passes the clip's right edge. Null text or an unloaded font draws nothing, and
         * exceptions are swallowed.
         */
        public static void drawText(Graphics g, String text, int x, int y, int align, int fontSize) {
            if(text == null) return;
            Image fontImage;
            int glyphW;
            int glyphH;
            int[] advance;
            int[] offsetX;
            int[] offsetY;
            int glyphCount;
            try {
                switch(fontSize) {
                    case(2):
                        fontImage = mediumFontImage; glyphW = mediumGlyphW; advance = mediumAdvance; glyphCount = mediumGlyphCount;
                        offsetX = mediumOffsetX; offsetY = mediumOffsetY;glyphH = mediumGlyphH;
                        break;
                    case(3):
                        fontImage = largeFontImage; glyphW = largeGlyphW; advance = largeAdvance; glyphCount = largeGlyphCount;
                        offsetX = largeOffsetX; offsetY = largeOffsetY;glyphH = largeGlyphH;
                        break;
                    case(4):
                        fontImage = extraFontImage; glyphW = extraGlyphW; advance = extraAdvance; glyphCount = extraGlyphCount;
                        offsetX = extraOffsetX; offsetY = extraOffsetY;glyphH = extraGlyphH;
                        break;
                    default:
                        fontImage = defaultFontImage; glyphW = defaultGlyphW; advance = defaultAdvance; glyphCount = defaultGlyphCount;
                        offsetX = defaultOffsetX; offsetY = defaultOffsetY;glyphH = defaultGlyphH;
                };
                if (fontImage != null) {
                int totalWidth;
                int charNumber;
                if (align == 0) {
                    totalWidth = 0;
                } else {
                  totalWidth = measureText(text,fontSize);
                  // Centring subtracts half the measured width, and right alignment subtracts all
                  // of it. Example: with a width of 40 at x = 100, align 1 starts at 80 and align
                  // 2 at 60.
                  if (align == 1) totalWidth/=2;
                };

                int saveClipX = g.getClipX();
                int saveClipY = g.getClipY();
                int saveClipW = g.getClipWidth();
                int saveClipH = g.getClipHeight();
                int clipRight = saveClipX + saveClipW;
                // A glyph that starts left of this point ends before the clip, because a cell is
                // glyphW wide.
                int leftBorder = saveClipX - glyphW;
                int currentX = x - totalWidth;
                int len = text.length();

                for (int i=0; i < len; i++ ) {
                    // Nothing further right can be visible, so the rest of the string is skipped.
                    if (currentX > clipRight) break;
                    char letter = text.charAt(i);
                    charNumber = charToGlyphIndex(letter, fontSize);
                    // An out-of-range index has no glyph; the pen moves 3 pixels, as measureText
                    // assumed, so alignment stays consistent.
                    if (charNumber >= glyphCount || charNumber < 0) {
                        currentX+=3;
                        continue;
                    };
                    if (currentX < leftBorder) {
                        currentX += advance[charNumber];
                        continue;
                    };
                    // Clips to one cell at the pen, then places the full image offset by the
                    // glyph's source position so that only this glyph shows. Example: a glyph at
                    // source (40, 12) drawn with the pen at 100 and y at 50 puts the image at (60,
                    // 45) and the clip at (100, 57).
                    setClipAt(g, currentX, y, glyphW, glyphH);
                    drawImageAt(g,fontImage,currentX-offsetX[charNumber], y-offsetY[charNumber],Graphics.LEFT | Graphics.TOP);
                    currentX+=advance[charNumber];
                }
                // Restores the caller's clip, which the per-glyph clips replaced.
                g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);

                };
            } catch (Exception e) {}
        }


       /**
        * Byte version of drawText. It reads glyph indexes from begin up to a 0xFF terminator
        * without remapping, and uses the same alignment, culling and clip handling. measureBytes
        * supplies the width when align is not 0.
        */
       public static void drawBytesText(Graphics g, byte[] text, int begin, int x, int y, int align, int fontSize) {
            if(text == null) return;
            Image fontImage;
            int glyphW;
            int glyphH;
            int[] advance;
            int[] offsetX;
            int[] offsetY;
            int glyphCount;
            try {
                switch(fontSize) {
                    case(2):
                        fontImage = mediumFontImage; glyphW = mediumGlyphW; advance = mediumAdvance; glyphCount = mediumGlyphCount;
                        offsetX = mediumOffsetX; offsetY = mediumOffsetY;glyphH = mediumGlyphH;
                        break;
                    case(3):
                        fontImage = largeFontImage; glyphW = largeGlyphW; advance = largeAdvance; glyphCount = largeGlyphCount;
                        offsetX = largeOffsetX; offsetY = largeOffsetY;glyphH = largeGlyphH;
                        break;
                    case(4):
                        fontImage = extraFontImage; glyphW = extraGlyphW; advance = extraAdvance; glyphCount = extraGlyphCount;
                        offsetX = extraOffsetX; offsetY = extraOffsetY;glyphH = extraGlyphH;
                        break;
                    default:
                        fontImage = defaultFontImage; glyphW = defaultGlyphW; advance = defaultAdvance; glyphCount = defaultGlyphCount;
                        offsetX = defaultOffsetX; offsetY = defaultOffsetY;glyphH = defaultGlyphH;
                };
                if (fontImage != null) {
                    int totalWidth;
                    int charNumber;
                    if (align == 0) {
                        totalWidth = 0;
                    } else {
                      totalWidth = measureBytes(text, begin, fontSize);
                      if (align == 1) totalWidth /= 2;
                    };
                    int saveClipX = g.getClipX();
                    int saveClipY = g.getClipY();
                    int saveClipW = g.getClipWidth();
                    int saveClipH = g.getClipHeight();
                    int clipRight = saveClipX + saveClipW;
                    int leftBorder = saveClipX - glyphW;
                    int currentX = x - totalWidth;
                    int i = begin;
                    // The loop ends at the 0xFF terminator or at the clip's right edge, whichever
                    // comes first.
                    while (text[i] != (byte)0xff) {
                        if (currentX > clipRight) break;
                        charNumber = text[i++] & 0xff;
                        if (charNumber >= glyphCount || charNumber < 0) {
                            currentX+=3;
                            continue;
                        };
                        if (currentX < leftBorder) {
                            currentX += advance[charNumber];
                            continue;
                        };
                        setClipAt(g, currentX, y, glyphW, glyphH);
                        drawImageAt(g,fontImage,currentX-offsetX[charNumber], y-offsetY[charNumber],Graphics.LEFT | Graphics.TOP);
                        currentX+=advance[charNumber];
                    }
                    g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
                };
            } catch (Exception e) {}
        }

  /**
   * Searches from the top of the stack down and returns the topmost match, so with duplicate ids
   * the most recently pushed screen wins. Returns null when nothing matches or a standalone screen
   * is shown, because the count is then 0. Every entry must be a GameCanvas.
   */
  public static GameCanvas findScreenById( int id )
  {
    for ( int i = getScreenCount()-1; i >= 0; i-- )
    {
      GameCanvas screen = (GameCanvas)getScreenAt( i );
      if ( screen.getScreenId() == id ) return screen;
    }
    return null;
  }

  /**
   * Unlike findScreenById, this walks the raw stack through getStateAt, so it also sees screens
   * while a standalone screen is shown. Any exception, such as a wrong entry type or a removal
   * that shrinks the stack during the walk, returns false.
   */
  public static boolean hasScreenWithId( int id )
  {
    try
    {
      for ( int i = screenStack.size()-1; i >= 0; i-- )
      {
        if ( getStateAt( i ).getScreenId() == id ) return true;
      }
      return false;
    }
    catch ( Exception e )
    {
      return false;
    }
  }
  
  /**
   * The hour and minute last used for timeLabel. Both start at 0, so if the loop starts at exactly
   * 00:00, timeLabel stays unset until the next minute.
   */
  public static int lastHour, lastMinute;
  public static String timeLabel;

  /**
   * Reused on every pass of run() to split the current time into hour and minute in the default
   * time zone.
   */
  public Calendar calendar = Calendar.getInstance();

  /**
   * The loop in run() keeps going while this is true. Setting it to false elsewhere ends the loop
   * after the current pass.
   */
  public static boolean isRunning;

  /**
   * Before the loop, resources load before fonts because loadFontTables reads font images from the
   * cache. GameCanvas is initialized, the canvas is made current, and screen 0 is created and
   * opened.
   */
  public void run() {
      isRunning = true;

      initResources();
      loadFontTables();

      GameCanvas.initialize();
      GameCanvas.baseAmount = GameCanvas.parseNumber("1000",1000);


      AppMain.getDisplay().setCurrent(mainScreen);

      GameCanvas.createScreen(0);
      GameCanvas.openScreen((byte)0);

      while (isRunning){
          // Обновление времени
          calendar.setTime(new Date(System.currentTimeMillis()));
          int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
          int nowMinute = calendar.get(Calendar.MINUTE);
          // Only a change of hour or minute rebuilds the label and repaints, so the clock repaints
          // about once a minute even though the loop runs every 100 ms.
          if ((nowHour != lastHour)||(nowMinute != lastMinute)) {
              lastHour = nowHour; lastMinute = nowMinute;
              timeLabel = GameCanvas.formatTime(lastHour, lastMinute);
              repaintCurrent();
          }
          
          // Both are reset on each pass, so the catch blocks release a slot only when one was
          // taken in this pass.
          int code = -1;

          int whereIndex = -1;
          
          try {
                // A quick check without the lock. The queue is read under ByteReader.queueLock,
                // which stays held through the whole dispatch, including dialogs and timer setup.
                if ( ByteReader.ready ) {
                    synchronized (ByteReader.queueLock) {
                       // A negative index means nothing to process. A valid slot is released only
                       // after the switch, or by a catch block.
                       whereIndex = ByteReader.nextIndex();
                       if ( whereIndex >= 0){

                       // The type code chooses the handler below. A code with no case just falls
                       // through to the release.
                       code = ByteReader.types[whereIndex];

                       switch(code) {
                         case( 11 ):
                         case( 1011 ):
                         case(5832712):
                         case(7274504):
                             short tradeCode;
                             // Two reply layouts: codes 11 and 1011 carry the status as a short at
                             // byte 32, and the other two carry it as a long at byte 28 narrowed
                             // to a short.
                             if ( code != 5832712 && code != 7274504){
                                 tradeCode = ByteReader.readShort(ByteReader.payloads[whereIndex],32);
                             } else {
                                 tradeCode = NumberUtil.toShort(ByteReader.readLong(ByteReader.payloads[whereIndex], 28));
                             }

                             // Computed for every status, though it is shown only when none of the
                             // special statuses below applies.
                             String messageText = describeStatus(tradeCode);


                             // Если заявка принята или сделка заключена
                             if ( tradeCode == 10 || tradeCode == 1 || tradeCode == 4 ) {
                                 // Puts the formatted offer price in place of %4 in
                                 // GameCanvas.orderMessage and stores the result back before
                                 // showing it with dialog id 4.
                                 GameCanvas.orderMessage = GameCanvas.replace(GameCanvas.orderMessage, "%4", GameCanvas.formatPrice(GameCanvas.offerPrice));

                                 GameCanvas.showDialog("Выставление заявки", GameCanvas.orderMessage, "Ok", "", (byte)4);
                                 GameCanvas.refreshOrders(false);
                             }
                             else if ( tradeCode == 2 )
                             {
                                 // Если дилер предложил новую цену
                                 GameCanvas.tradeId = ByteReader.readInt(ByteReader.payloads[whereIndex], 20);
                                 // A chained assignment: offerPrice and initialOfferPrice both get
                                 // the long at byte 24, and tradeId comes from the int at byte 20.
                                 GameCanvas.offerPrice = GameCanvas.initialOfferPrice = ByteReader.readLong(ByteReader.payloads[whereIndex], 24);
                                 // The count drops after each displayed tick. Example: starting at
                                 // 9, ticks at 1 to 9 s show 9 down to 1, and the tick at 10 s
                                 // sees 0 and calls expireTradeOffer.
                                 GameCanvas.secondsLeft = 9;

                                 // Opens screen 17, which each tick in mode 1 looks up by id to
                                 // update its time label.
                                 GameCanvas.openScreen((byte)17);
                                 
                                 // timerMode decides what the shared tick body does. The task
                                 // reads it on every tick, so changing the mode elsewhere changes
                                 // what a running timer does.
                                 GameCanvas.timerMode = 1;
                                 // The reference is overwritten, so any later cancel of
                                 // decisionTimer reaches only this newest Timer.
                                 GameCanvas.decisionTimer = new Timer();
                                 GameCanvas.decisionTimer.schedule(new TimerTask() {
                                     public void run() {
                                        // Modes 4 and 5 run their own GameCanvas hooks on every
                                        // tick, before the countdown logic.
                                        if ( GameCanvas.timerMode == 4 ) { GameCanvas.onTimerMode4(); }
                                        if ( GameCanvas.timerMode == 5 ) { GameCanvas.onTimerMode5(); }
                                        if ( GameCanvas.secondsLeft <= 0) {
                                            // At zero, mode 3 is the only one that cancels the
                                            // timer itself and closes dialog 7. Modes 1 and 2 pass
                                            // expiry to GameCanvas.
                                            if ( GameCanvas.timerMode == 3 ) {
                                                GameCanvas.decisionTimer.cancel();
                                                GameCanvas.closeDialog( 7, true );
                                            }
                                            if ( GameCanvas.timerMode == 1 ){
                                                GameCanvas.expireTradeOffer("Время вышло");
                                            } else if ( GameCanvas.timerMode == 2) {
                                                GameCanvas.expireQuoteOffer("Время вышло");
                                            }


                                        } else {
                                            // In mode 3 the dialog text is rebuilt on each tick
                                            // with the dealer price and the seconds left.
                                            if ( GameCanvas.timerMode == 3 ) {
                                                 GameCanvas.updateDialog(7, GameCanvas.replace(GameCanvas.replace("Дилер предложил новую цену %1.<br>Вы согласны?<br>У Вас есть %2 сек. на принятие решения.", "%1", GameCanvas.formatPrice(GameCanvas.dealerPrice)),"%2",""+GameCanvas.secondsLeft), true);
                                            }
                                            GameCanvas timerScreen = null;
                                            if ( GameCanvas.timerMode == 1 ){
                                                timerScreen = findScreenById( 17 );
                                                GameCanvas.setLabelText(timerScreen, "l_time", GameCanvas.replace ( "У вас есть %1 секунд для принятия решения", "%1", ""+GameCanvas.secondsLeft) );
                                            } else if ( GameCanvas.timerMode == 2) {
                                                timerScreen = findScreenById( 18 );
                                                GameCanvas.setLabelText(timerScreen, "l_q_time", GameCanvas.replace ( "У вас есть %1 секунд для принятия решения", "%1", ""+GameCanvas.secondsLeft) );
                                            }
                                            // Repaints only when the countdown screen was found on
                                            // the stack.
                                            if ( timerScreen != null) repaintScreen();
                                        }
                                        // Decrements after the display, so the value shown is the
                                        // number of seconds left before this tick.
                                        GameCanvas.secondsLeft--;
                                     }
                                 },1000, 1000);
                             } else {
                                 // Any other status, including failures, shows describeStatus's
                                 // text. Codes it does not know give an empty message.
                                 GameCanvas.showDialog("Выставление заявки", messageText, "Ok", "", (byte)3);
                             }
                             break;

                         // Quote reply: the status is a short at byte 40. Status 3 carries a
                         // two-sided quote, with the sell price at byte 24 and the buy price at
                         // byte 32.
                         case( 12 ): {
                             short quoteCode = ByteReader.readShort(ByteReader.payloads[whereIndex], 40);
                             String quoteText = describeStatus(quoteCode);
                             if ( quoteCode == 3 ) {
                                 GameCanvas.tradeId = ByteReader.readInt(ByteReader.payloads[whereIndex], 20);
                                 GameCanvas.sellOfferPrice = ByteReader.readLong(ByteReader.payloads[whereIndex], 24);
                                 GameCanvas.offerPrice = ByteReader.readLong(ByteReader.payloads[whereIndex], 32);
                                 // The quote screen is updated only if it is on the stack, but the
                                 // countdown starts either way.
                                 GameCanvas quoteScreen = findScreenById( 18 );
                                 if ( quoteScreen != null ) {
                                     GameCanvas.setFieldText(quoteScreen, "e_q_sell", GameCanvas.formatQuote(GameCanvas.sellOfferPrice));
                                     GameCanvas.setFieldText(quoteScreen, "e_q_buy", GameCanvas.formatQuote(GameCanvas.offerPrice));
                                     // Once prices arrive, the soft keys switch to the sell and
                                     // buy commands.
                                     if ( quoteScreen.softKeyBar != null ) {
                                         quoteScreen.softKeyBar.setLabel("Продать", GameCanvas.sellCommand);
                                         quoteScreen.softKeyBar.setLabel("Купить", GameCanvas.buyCommand);
                                     }
                                     GameCanvas.setLabelText(quoteScreen, "l_q_time", GameCanvas.replace ( "У вас есть %1 секунд для принятия решения", "%1", "5") );
                                     repaintScreen();
                                 }
                                 // Five seconds: the label already shows 5, ticks at 1 to 5 s show
                                 // 5 down to 1, and the tick at 6 s calls expireQuoteOffer.
                                 GameCanvas.secondsLeft = 5;
                                 GameCanvas.timerMode = 2;
                                 GameCanvas.decisionTimer = new Timer();
                                 // Same tick body as the one scheduled for status 2 order replies;
                                 // only the starting mode and count differ.
                                 GameCanvas.decisionTimer.schedule(new TimerTask() {
                                     public void run() {
                                        if ( GameCanvas.timerMode == 4 ) { GameCanvas.onTimerMode4(); }
                                        if ( GameCanvas.timerMode == 5 ) { GameCanvas.onTimerMode5(); }
                                        if ( GameCanvas.secondsLeft <= 0) {
                                            if ( GameCanvas.timerMode == 3 ) {
                                                GameCanvas.decisionTimer.cancel();
                                                GameCanvas.closeDialog( 7, true );
                                            }
                                            if ( GameCanvas.timerMode == 1 ){
                                                GameCanvas.expireTradeOffer("Время вышло");
                                            } else if ( GameCanvas.timerMode == 2) {
                                                GameCanvas.expireQuoteOffer("Время вышло");
                                            }


                                        } else {
                                            if ( GameCanvas.timerMode == 3 ) {
                                                 GameCanvas.updateDialog(7, GameCanvas.replace(GameCanvas.replace("Дилер предложил новую цену %1.<br>Вы согласны?<br>У Вас есть %2 сек. на принятие решения.", "%1", GameCanvas.formatPrice(GameCanvas.dealerPrice)),"%2",""+GameCanvas.secondsLeft), true);
                                            }
                                            GameCanvas timerScreen = null;
                                            if ( GameCanvas.timerMode == 1 ){
                                                timerScreen = findScreenById( 17 );
                                                GameCanvas.setLabelText(timerScreen, "l_time", GameCanvas.replace ( "У вас есть %1 секунд для принятия решения", "%1", ""+GameCanvas.secondsLeft) );
                                            } else if ( GameCanvas.timerMode == 2) {
                                                timerScreen = findScreenById( 18 );
                                                GameCanvas.setLabelText(timerScreen, "l_q_time", GameCanvas.replace ( "У вас есть %1 секунд для принятия решения", "%1", ""+GameCanvas.secondsLeft) );
                                            }
                                            if ( timerScreen != null) repaintScreen();
                                        }
                                        GameCanvas.secondsLeft--;
                                     }
                                 },1000, 1000);
                             } else {
                                 GameCanvas.showDialog("Выставление заявки", quoteText, "Ok", "", (byte)3);
                             }
                             break;
                         }
                             
                         // Закрытие открытой позиции
                         case( 1012 ):
                         // Same two layouts as the order replies: 1013 has the status as a long at
                         // byte 28, and 1012 as a short at byte 32.
                         case( 1013 ):
                             short status;
                            if ( code == 1013 ){
                                 status = NumberUtil.toShort(ByteReader.readLong(ByteReader.payloads[whereIndex], 28));
                             } else {
                                 status = ByteReader.readShort(ByteReader.payloads[whereIndex],32); 
                            };
                             
                             String closeMessage = describeStatus(status);
                             // Status 10 replaces the generic text and notifies GameCanvas before
                             // the dialog below, which then uses dialog id 14.
                             if (status == 10) {
                                     closeMessage = "Открытая позиция успешно закрыта";
                                     GameCanvas.onPositionClosed();
                             };

                             //
                             //  Дилер предложил новую цену закрытия, нужно согласие
                             //  клиента до истечения таймаута
                             //
                             if ( status == 2 ) {
                                 

                                 GameCanvas.tradeId = ByteReader.readInt(ByteReader.payloads[whereIndex], 20);
                                 // dealerPrice, offerPrice and initialOfferPrice all start from
                                 // the quoted close price at byte 24.
                                 GameCanvas.dealerPrice = GameCanvas.offerPrice = GameCanvas.initialOfferPrice = ByteReader.readLong(ByteReader.payloads[whereIndex], 24);
                                 // Ten seconds: the dialog below shows 10, the tick at 1 s shows
                                 // 10 again, and the tick at 11 s cancels the timer and closes
                                 // dialog 7.
                                 GameCanvas.secondsLeft = 10;

                                 GameCanvas.timerMode = 3;
                                 GameCanvas.decisionTimer = new Timer();
                                 // Same tick body again, here started in mode 3, so it drives
                                 // dialog 7 instead of a screen label.
                                 GameCanvas.decisionTimer.schedule(new TimerTask() {
                                     public void run() {
                                        if ( GameCanvas.timerMode == 4 ) { GameCanvas.onTimerMode4(); }
                                        if ( GameCanvas.timerMode == 5 ) { GameCanvas.onTimerMode5(); }
                                        if ( GameCanvas.secondsLeft <= 0) {
                                            if ( GameCanvas.timerMode == 3 ) {
                                                GameCanvas.decisionTimer.cancel();
                                                GameCanvas.closeDialog( 7, true );
                                            }
                                            if ( GameCanvas.timerMode == 1 ){
                                                GameCanvas.expireTradeOffer("Время вышло");
                                            } else if ( GameCanvas.timerMode == 2) {
                                                GameCanvas.expireQuoteOffer("Время вышло");
                                            }


                                        } else {
                                            if ( GameCanvas.timerMode == 3 ) {
                                                 GameCanvas.updateDialog(7, GameCanvas.replace(GameCanvas.replace("Дилер предложил новую цену %1.<br>Вы согласны?<br>У Вас есть %2 сек. на принятие решения.", "%1", GameCanvas.formatPrice(GameCanvas.dealerPrice)),"%2",""+GameCanvas.secondsLeft), true);
                                            }
                                            GameCanvas timerScreen = null;
                                            if ( GameCanvas.timerMode == 1 ){
                                                timerScreen = findScreenById( 17 );
                                                GameCanvas.setLabelText(timerScreen, "l_time", GameCanvas.replace ( "У вас есть %1 секунд для принятия решения", "%1", ""+GameCanvas.secondsLeft) );
                                            } else if ( GameCanvas.timerMode == 2) {
                                                timerScreen = findScreenById( 18 );
                                                GameCanvas.setLabelText(timerScreen, "l_q_time", GameCanvas.replace ( "У вас есть %1 секунд для принятия решения", "%1", ""+GameCanvas.secondsLeft) );
                                            }
                                            if ( timerScreen != null) repaintScreen();
                                        }
                                        GameCanvas.secondsLeft--;
                                     }
                                 },1000, 1000);
                                  // Dialog id 7 is the id the tick updates and closes. The dialog
                                  // opens right after scheduling, and the first tick comes 1 s
                                  // later.
                                  GameCanvas.showDialog("Закрытие позиции", 
                                                GameCanvas.replace(GameCanvas.replace("Дилер предложил новую цену %1.<br>Вы согласны?<br>У Вас есть %2 сек. на принятие решения.", "%1", GameCanvas.formatPrice(GameCanvas.dealerPrice)),"%2",""+GameCanvas.secondsLeft),
                                                 "Да", "Нет", (byte)7);

                             } else {
                                 // Success uses dialog id 14, and every other status uses -1.
                                 GameCanvas.showDialog("Информация", closeMessage, "Ok", "", (byte)((status == 10) ? 14 : -1) );
                             };
                             break;
                         // After processing, tracked items are refreshed only if a tracked-id list
                         // exists.
                         case( 4 ):
                             GameCanvas.processResponse4(ByteReader.payloads[whereIndex]);
                             
                             if ( GameCanvas.trackedIds != null )
                             {
                                    GameCanvas.refreshTracked();
                             }
                             break;
                         // Types 1 and 15 share one handler.
                         case( 1 ):
                         case( 15 ):
                             GameCanvas.processResponse15(ByteReader.payloads[whereIndex]);
                             break;
                         // Login reply: a non-zero status shows an error and skips the rest.
                         // Otherwise the account number, type and flags are read as ints at bytes
                         // 20, 24 and 67.
                         case( 3 ):
                             if ( ByteReader.statuses[whereIndex] != 0 ) {
                                 GameCanvas.showDialog("Ошибка", "Неверный логин пароль", "Ok", "", (byte)-1);
                                 break;
                             }
                             GameCanvas.accountNumber = ByteReader.readInt(ByteReader.payloads[whereIndex], 20);
                             GameCanvas.accountType = ByteReader.readInt(ByteReader.payloads[whereIndex], 24);
                             GameCanvas.accountFlags = ByteReader.readInt(ByteReader.payloads[whereIndex], 67);
                             // Account types 0, 1 and 10 set accountSetting to 10; other types
                             // keep its current value.
                             if ( GameCanvas.accountType == 0 || GameCanvas.accountType == 1 || GameCanvas.accountType == 10 ) {
                                 GameCanvas.accountSetting = 10;
                             }
                             // The session flags are set before the screens are built and the
                             // session started, so those steps already see a logged-in state.
                             ByteReader.loggedIn = true;
                             ByteReader.sessionStarted = true;
                             GameCanvas.createScreen(47);
                             GameCanvas.createScreen(60);
                             // Creates screens 48 through 58, eleven in all, after 47 and 60 and
                             // before 64.
                             for ( int i = 0; i < 11; i++ ) {
                                 GameCanvas.createScreen(48 + i);
                             }
                             GameCanvas.createScreen(64);
                             GameCanvas.prepareSession();
                             GameCanvas.refreshSession();
                             GameCanvas.startSession();
                             break;
                         case( 197328904 ):
                             GameCanvas.processResponse197328904(ByteReader.payloads[whereIndex]);
                             GameCanvas.refreshTracked();
                             break;
                         case( 197394440 ):
                             // Chart data is processed and shown only while a chart is active.
                             // Otherwise the tracked-id list is reset to empty, which also lets
                             // case 4's refresh run.
                             if (GameCanvas.activeChart != null){
                                GameCanvas.processResponse197394440(ByteReader.payloads[whereIndex]);
                                GameCanvas.openScreen((byte)7);
                                GameCanvas.selectItem(0);
                                GameCanvas.updateChart();
                                GameCanvas.showChart();
                             } else {
                                 GameCanvas.trackedIds = new int[0];
                             }
                             break;
                         case( 5177352 ):
                             GameCanvas.processResponse5177352(ByteReader.payloads[whereIndex]);
                             break;
                         case( 4784136 ):
                             GameCanvas.processResponse4784136(ByteReader.payloads[whereIndex]);
                             break;
                         case( 9 ):                          
                             GameCanvas.processResponse9( ByteReader.payloads[whereIndex]);
                             break;
                         case( 10 ):
                             GameCanvas.processResponse10(ByteReader.payloads[whereIndex]);
                             break;
                        case( 1009 ):
                            NewsPanel.processNews(ByteReader.payloads[whereIndex]);
                            break;
                        case( 1376264 ):

                            GameCanvas.processResponse1376264( ByteReader.payloads[whereIndex] );
                            break;
                        case( 1441800 ):
                            GameCanvas.processResponse1441800(ByteReader.payloads[whereIndex] );
                            break;
                        case( 7667720 ):
                            GameCanvas.processResponse7667720(ByteReader.payloads[whereIndex]);
                            break;
                        case( 7798792 ):
                            GameCanvas.processResponse7798792( ByteReader.payloads[whereIndex] );
                            break;
                        case( 7929864 ):
                            // Order cancel reply: the status is a long at byte 28 narrowed to a
                            // short. code is reused for it; the outer switch has already branched,
                            // so only this case sees the new value. -1, 0 and 1 have messages, and
                            // anything else is reported as unknown.
                            String msg;
                            code = NumberUtil.toShort( ByteReader.readLong(ByteReader.payloads[whereIndex], 28));
                            if (code == -1) msg = "Данная валютная пара не торгуется или на рынке выходные.";
                            else if (code == 0) msg = "Слишком близко к рынку";
                            else if (code == 1) {
                                msg = "Заявка успешно отменена.";
                                GameCanvas.onOrderCancelled();
                            }
                            else msg = "Неопознанный ответ сервера.";
                            // The title shows success only for status 1.
                            GameCanvas.showDialog(code == 1 ? "Успех":"Ошибка", msg, "Ok", "", (byte)-1  );
                            break;
                        case( 7995400 ):
                            GameCanvas.processResponse7995400( ByteReader.payloads[whereIndex] );
                            break;
                         case( 8192008 ):
                             GameCanvas.processResponse8192008( ByteReader.payloads[whereIndex] );
                             break;
                         case( 8454152 ):
                            // Stop-loss change reply: any negative status gives the closed-market
                            // text, 0 and 1 report that the price is too near the market, and 2
                            // succeeds, calls onStopLossChanged and uses dialog id 5.
                            code = NumberUtil.toShort(ByteReader.readLong(ByteReader.payloads[whereIndex], 28));
                            // msg is declared in the previous case, but its scope is the whole
                            // switch block, so this case can assign it.
                            msg = "";
                            if (code < 0) msg = "Данная валютная пара не торгуется или на рынке выходные.";
                            else if (code == 0) msg = "С/Л не изменился! Слишком близко к рынку.";
                            else if (code == 1) msg = "C/Л изменен частично. Слишком близко к рынку.";
                            else if (code == 2) {
                                msg = "Успешно изменено.";
                                GameCanvas.onStopLossChanged();
                            }
                            else msg = "Неопознанный ответ сервера.";
                            GameCanvas.showDialog(code == 2 ? "Успех":"Ошибка", msg, "Ok", "", (byte)(code == 2 ? 5 : -1)  );
                            break;
                        case( 8585224 ):
                            // Order change reply with the same layout: status 1 succeeds, calls
                            // onOrderChanged and uses dialog id 9.
                            code = NumberUtil.toShort(ByteReader.readLong(ByteReader.payloads[whereIndex], 28));
                            if (code == -1) msg = "Данная валютная пара не торгуется или на рынке выходные.";
                            else if (code == 0) msg = "Цена не изменилась. Слишком близко к рынку";
                            else if (code == 1) {
                                msg = "Заявка изменена";
                                GameCanvas.onOrderChanged();
                            }
                            else msg = "Неопознанный ответ сервера.";
                            GameCanvas.showDialog(code == 1 ? "Успех":"Ошибка", msg, "Ok", "", (byte)(code == 1 ? 9 : -1)  );
                            break;
                        case( 8716296 ):
                            GameCanvas.processResponse8716296( ByteReader.payloads[whereIndex] );
                            break;
                        case( 131137544 ):
                            GameCanvas.processResponse131137544(ByteReader.payloads[whereIndex]);
                            break;
                        case( 131203080 ):
                            GameCanvas.processResponse131203080(ByteReader.payloads[whereIndex]);
                            break;
                        case( 131268616 ):
                            GameCanvas.processResponse131268616( ByteReader.payloads[whereIndex] );
                            break;
                        case( 131334152 ):
                            GameCanvas.processResponse131334152( ByteReader.payloads[whereIndex] );
                            break;
                        case( 131399688 ):
                            GameCanvas.processResponse131399688( ByteReader.payloads[whereIndex] );
                            break;
                        case( 131661832 ):
                            GameCanvas.processResponse131661832( ByteReader.payloads[whereIndex] );
                            break;
                        case( 65667080 ):
                            // Registration reply: a non-zero status shows an error. Otherwise the
                            // account id string at byte 32 is parsed into accountNumber, the
                            // credentials kept from registration become the current login and
                            // password, and the id is shown.
                            if( ByteReader.statuses[whereIndex] != 0) {
                                GameCanvas.showDialog("Ошибка","Регистрация не завершена. Возможно введены данные в неверном формате. Возможно такой логин уже существует. Пишите на dealer@tradedesk.example при частом возникновении такой ошибки.","Ok","",(byte)-1);
                            } else {
                                String accID;
                                GameCanvas.accountNumber = GameCanvas.parseNumber(accID = ByteReader.readString(ByteReader.payloads[whereIndex], 32), 0 );
                                GameCanvas.login = GameCanvas.registeredLogin;
                                GameCanvas.password = GameCanvas.registeredPassword;
                                GameCanvas.showDialog("Успех", GameCanvas.replace("Регистрация прошла успешно. Присвоен номер счета %1.", "%1", accID), "Ok", " ", (byte)0);
                            }
                            break;

                        // Same as the previous case, but the credentials come from the alternative
                        // registration fields.
                        case( 65732616 ):
                            if( ByteReader.statuses[whereIndex] != 0) {
                                GameCanvas.showDialog("Ошибка","Регистрация не завершена. Возможно введены данные в неверном формате. Возможно такой логин уже существует. Пишите на dealer@tradedesk.example при частом возникновении такой ошибки.","Ok","",(byte)-1);
                            } else {
                                String accID;
                                GameCanvas.accountNumber = GameCanvas.parseNumber( accID = ByteReader.readString(ByteReader.payloads[whereIndex], 32), 0 );
                                GameCanvas.login = GameCanvas.altRegisteredLogin;
                                GameCanvas.password = GameCanvas.altRegisteredPassword;
                                GameCanvas.showDialog("Успех", GameCanvas.replace("Регистрация прошла успешно. Присвоен номер счета %1.", "%1", accID), "Ok", " ", (byte)0);
                            }
                            break;

                        // Withdrawal reply: the status is the int at byte 28 narrowed to a short.
                        // Status 0 succeeds, with a message that depends on account type; negative
                        // values map to specific errors, and any other value is unknown. Every
                        // dialog here uses id 12.
                        case( 3080200 ):
                            code = (short) ByteReader.readInt(ByteReader.payloads[whereIndex], 28);
                            switch( code ) {
                                case( 0 ):
                                    // For types 10 and 11, stored payment details lead to screen
                                    // 44 with a notice built from them; without details, only a
                                    // dialog confirms the amount.
                                    if ( GameCanvas.accountType == 10 || GameCanvas.accountType == 11) {
                                        if ( GameCanvas.paymentDetails.length() > 0) {

                                            GameCanvas.withdrawNotice = GameCanvas.replace("Вы сделали заявку на вывод средств.<br>Если счет реальный, то средства будут отправлены на следующие реквизиты:<br>%1 <br> в ближайшее время.<br>Если реквизиты указаны неверно напишите на: ",
                                                                    "%1",
                                                                    GameCanvas.paymentDetails);
                                            GameCanvas.contactEmail = "dealer@broker.example";
                                            GameCanvas.openScreen((byte)44);

                                        } else {
                                            GameCanvas.showDialog("Информация", GameCanvas.replace("Снятие %1 руб. прошло успешно.", "%1", GameCanvas.withdrawAmount), "Ok", "", (byte)12);
                                        }
                                    } else if ( GameCanvas.accountType == 1 || GameCanvas.accountType == 3) {
                                        GameCanvas.showDialog("Информация", "Заявка на списание средств ОТКЛОНЕНА. Эта функция доступна только для учебных (неконкурсных) и реальных счетов.", "Ok", "", (byte)12);
                                    } else {
                                        GameCanvas.showDialog("Информация", GameCanvas.replace("Заявка на списание средств принята. Если ваш счет учебный, количество средств на счете уменьшено на %1 руб.", "%1", GameCanvas.withdrawAmount), "Ok", "", (byte)12);
                                    };
                                    break;
                                case(-1):
                                    GameCanvas.showDialog("Ошибка", "Есть открытые позиции.", "Ok", "", (byte)12);
                                    break;
                                case(-2):
                                    GameCanvas.showDialog("Ошибка", "На счете нет достаточной суммы.", "Ok", "", (byte)12);
                                    break;
                                case(-3):
                                    GameCanvas.showDialog("Ошибка", "Со счета нельзя снять средства.", "Ok", "", (byte)12);
                                    break;
                                case(-5):
                                    GameCanvas.showDialog("Ошибка", "Со счета можно снять только весь остаток.", "Ok", "", (byte)12);
                                    break;
                                case(-6):
                                    GameCanvas.showDialog("Ошибка", "Неверная сумма.", "Ok", "", (byte)12);
                                    break;
                                default:
                                    GameCanvas.showDialog("Ошибка", "Неопознанный ответ сервера.", "Ok", "", (byte)12);
                                    break;
                            }
                            break;

                        case( 3014664 ):
                            // Deposit reply: on status 0, non-negative types other than 10 and 11
                            // get a dialog, refused for types 1 and 3. Types 10 and 11 and
                            // negative types instead open screen 43 and call onDepositReply.
                            code = (short) ByteReader.readInt(ByteReader.payloads[whereIndex], 28);
                            switch( code )
                            {
                                case( 0 ):
                                    if(( GameCanvas.accountType >= 0 ) && GameCanvas.accountType != 10 && GameCanvas.accountType != 11){
                                        if ( GameCanvas.accountType == 1 || GameCanvas.accountType == 3) {
                                            GameCanvas.showDialog("Информация", "Заявка на внесение средств ОТКЛОНЕНА. Эта функция доступна только для учебных (неконкурсных)  и реальных счетов.", "Ok", "", (byte)11);
                                        } else {
                                            GameCanvas.showDialog("Информация", "Заявка на внесение средств принята. Если ваш счет учебный, средства добавлены на Ваш счет.", "Ok", "", (byte)11);
                                        }
                                    } else {
                                            GameCanvas.openScreen((byte)43);
                                            GameCanvas.onDepositReply();
                                    }
                                    break;
                                case(-4):
                                    GameCanvas.showDialog("Ошибка", "На конкурсный счет нельзя внести средства.", "Ok", "", (byte)12);
                                    break;
                                case(-3):
                                    GameCanvas.showDialog("Ошибка", "На счет нельзя внести средства.", "Ok", "", (byte)12);
                                    break;
                                default:
                                    GameCanvas.showDialog("Ошибка", "Неопознанный ответ сервера.", "Ok", "", (byte)12);
                                    break;
                            }
                            break;

                        case( 197263368 ):
                            // Withdrawal check: status 100 passes and submits the withdrawal with
                            // the stored amount. Statuses 0 to 6 show specific refusals, with 3
                            // and 4 sharing one, and anything else is unknown.
                            switch( NumberUtil.toShort(ByteReader.readLong(ByteReader.payloads[whereIndex], 28)) )
                            {
                                case( 0 ):
                                    GameCanvas.showDialog("Ошибка", "Ошибка, обратитесь на support@broker.example", "Ok", "", (byte)12);
                                    break;
                                case( 1 ):
                                    GameCanvas.showDialog("Ошибка", "Ошибка. Счет не торговый, обратитесь на support@broker.example", "Ok", "", (byte)12);
                                    break;
                                case( 2 ):
                                    GameCanvas.showDialog("Ошибка", "Заявка на списание средств ОТКЛОНЕНА. Вы не указали никаких реквизитов для списания средств.<br> Сообщите реквизиты ка указано здесь: http://www.broker.example/readfaq.php?id=69", "Ok", "", (byte)12);
                                    break;
                                case( 3 ):
                                case( 4 ):
                                    GameCanvas.showDialog("Ошибка", "Заявка на списание средств ОТКЛОНЕНА. Минимальная сумма счета 1000 рублей.<br> Только при выполнении этого условия счет начинает обслуживаться бухгалтерией.", "Ok", "", (byte)12);
                                    break;
                                case( 5 ):
                                    GameCanvas.showDialog("Ошибка", "Заявка на списание средств ОТКЛОНЕНА. Минимальная сумма списания на банковские реквизиты 500 рублей.", "Ok", "", (byte)12);
                                    break;
                                case( 6 ):
                                    GameCanvas.showDialog("Ошибка", "Заявка на списание средств ОТКЛОНЕНА. Минимальная сумма списания на электронные системы расчетов 100 рублей. ", "Ok", "", (byte)12);
                                    break;
                                case( 100 ):
                                    GameCanvas.submitWithdrawal(GameCanvas.withdrawAmount, false);
                                    break;
                                default:
                                    GameCanvas.showDialog("Ошибка", "Неопознанный ответ сервера.", "Ok", "", (byte)12);
                                    break;
                            }
                            break;
                    }
                    // Every handled or unmatched reply is released here while queueLock is still
                    // held.
                    ByteReader.release( whereIndex );
                       }
                    }
                }
              }
             catch(OutOfMemoryError ooe) {
            // On running out of memory while handling, shows an error dialog and releases the
            // slot, as the normal path would have done.
            GameCanvas.showDialog("Ошибка", "Ошибка обработки запроса. Возможно в вашем телефоне недостаточно памяти для обработки такого количества данных. run", "Выйти", "Далее",(byte)1);
            if (whereIndex >= 0) ByteReader.release(whereIndex);
            } catch (Throwable e) {
              // Any other failure is dropped after the slot is released, and the loop keeps
              // running.
              if (whereIndex >= 0) ByteReader.release(whereIndex);
            }
            try {
                // Pauses 100 ms between passes; an interrupt only cuts the pause short.
                Thread.sleep(100);
            } catch(Exception e) {};
        };
  }

  /**
   * Maps reply status codes to text for the user. Codes -4 to 0 and 1, 4, 10, 13, 14 and 15 have
   * messages, with 1 and 4 sharing one. Any other code, such as 2 or 3, returns the empty string.
   */
  private static String describeStatus(int code){
      String msg = "";
                                
      if (code == -4) msg = "Данная валютная пара не торгуется или на рынке выходные.";
      else if (code == -3) msg = "Неверный актив.";
      else if (code == -2) msg = "Неверный номер счета или количество лотов.";
      else if (code == -1) msg += "Сделка с таким ID не существует.";
      else if (code == 0) msg = "Ошибка. Попробуйте еще раз.";                            
      else if (code == 1 || code == 4) msg = "Заявка принята.";
      else if (code == 10) msg = "Сделка заключена.";
      else if (code == 13) msg = "Недостаточно свободных средств.";
      else if (code == 14) 
          msg = "Предложенная цена заявки слишком близка к рынку.";
      else if (code == 15) msg = "Время истекло.";
      return msg;
  }
}
