/*
 * Measures and draws text in lines on a MIDP Graphics: wrapLength finds where the next line ends,
 * and drawWrapped keeps cutting that prefix off, drawing lines from a scroll offset down to maxY.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {

    public TextLayout() {
    }

    /**
     * Returns i + 1 if a newline comes first (newline counted), i at the first character that
     * overflows, or 0 if all text fits; with 5-pixel characters and width 12, the third character
     * leaves -3, so 2 is returned. A first character wider than the line also gives 0.
     */
    public static int wrapLength(String text, Font font, int lineWidth){
        int i = 0;
        for( ; i < text.length(); i ++ ){
            char c = text.charAt(i);
            if( c == '\n' )
                return i + 1;
            lineWidth -= font.charWidth(c);
            if( lineWidth < 0 )
                return i;
        }
        return 0;
    }

    public static int textWidth(String text, Font font){
        int w = 0;
        for( int i=0; i < text.length(); i++ ){
            char c = text.charAt(i);
            w += font.charWidth( c );
        }
        return w;
    }

    /**
     * result[0] is the y after the last drawn line and result[1] counts lines met once y reached
     * maxY; lines before scroll are skipped without moving y.
     */
    public static int[] drawWrapped( Graphics g, String text, Font font, int lineWidth, int maxY,
                                     int scroll, int startX, int startY, int lineSpacing ){
        int[] result = new int[2];
        int curY = startY;
        int lineIndex = 0;
        int wrappedIndex;
        while( ( wrappedIndex = wrapLength( text, font, lineWidth ) ) != 0 ){
            char c = text.charAt(wrappedIndex-1);
            String str = "";
            if( c == '\n' ){
                str = text.substring(0, wrappedIndex - 1);
            } else {
                str = text.substring(0, wrappedIndex);
            }
            if( lineIndex >= scroll ){
                if( curY < maxY ){
                    g.drawString( str, startX, curY, 0 );
                    curY += font.getHeight() + lineSpacing;
                }
            }
            if( curY >= maxY ){
                result[1] += 1;
            }
            lineIndex += 1;
            text = text.substring(wrappedIndex, text.length());
        }
        // The remainder that fits on one line is drawn without advancing curY, so result[0]
        // excludes it.
        if( lineIndex >= scroll && curY < maxY )
            g.drawString( text, startX, curY, 0 );
        lineIndex++;
        result[0]=curY;
        return result;
    }


}
