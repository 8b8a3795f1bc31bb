/*
 * Draws a text label that can show an image, a time string and a filled circular indicator before
 * its text. Unwrapped text is drawn on one line aligned left, right or centre. When wrapped, the
 * text is drawn from a prepared list of lines. setWrapped builds that list: it splits the text at
 * spaces and "<br>" markers through addSegments, packs the words into lines up to a width limit,
 * pads long lines to full width with extra spaces, and sets the height from lineHeight. paint
 * reads lines only while wrapped is true, so setWrapped(true) must be called again after setText
 * or a font size change to rebuild them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Класс - метка
public class RichLabel extends Widget {
	/**
	 * Changed only through setWrapped, which also rebuilds lines and the height.
	 */
	private boolean wrapped = false;
	/**
	 * Output of setWrapped: one string per drawn line, most of them ending in a trailing space.
	 */
	public Vector lines = new Vector();

	/**
	 * When true, paint underlines left-aligned and wrapped text, and handleKeyPressed consumes
	 * FIRE.
	 */
	public boolean underlined = false;
	public boolean hasIcon = false;

	public String text;
	/**
	 * -1 means no image; setIconName fills this from an image name.
	 */
	public int iconIndex = -1;
	/**
	 * -1 disables the indicator circle; any non-negative value is used as its RGB colour.
	 */
	public int indicatorColor = -1;
	public int lineHeight;
	/**
	 * Word tokens produced by addSegments; setWrapped edits entries in place to strip "<->" or add
	 * the indent.
	 */
	public Vector wrappedLines = new Vector();

	public boolean isWrapped() {
		return wrapped;
	}

	public void setIconName(String s) {
		iconIndex = AppMain.indexOfImageName(s);
	}

	public RichLabel(String aText, int aX, int aY) {
		this(aText, aX, aY, (byte) 0);
	}

	public RichLabel(String aText, int aX, int aY, byte aAlignment) {
		setX(aX);
		setY(aY);
		setText(aText);

		computeWidth();
		computeHeight();

		alignment = aAlignment;
	}
	public boolean handleKeyPressed(int action, int keyCode) {
		// FIRE on an underlined label is reported as handled, and the superclass never sees it.
		if ((action == Canvas.FIRE) && underlined)
		return true;
		return super.handleKeyPressed(action, keyCode);
	}

	public void paint(Graphics g) {
		int x = getAbsoluteX();
		int y = getAbsoluteY();
		int widthAdd = 0;
		int y2;
		int y1;

		paintBox(g);

		if (iconIndex >= 0) {
			final Image image = AppMain.loadImage(iconIndex);
			if (image != null) {
				// Two pixels of margin on each side of the image, so the text clip and the
				// alignment width shrink by image width + 4.
				widthAdd = image.getWidth() + (2 + 2);
				AppMain.drawImageAt(g, image, x + 2,
						y + (getHeight() - image.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
				x += widthAdd;
			}
		}

		if (hasIcon) {
			AppMain.drawText(g, AppMain.timeLabel, x + 1, y + 1,
					0, 2);
			final int labelWidth = AppMain.measureText(AppMain.timeLabel, 2);
			x += labelWidth;
			widthAdd += labelWidth;
		}

		if (indicatorColor >= 0) {
			g.setColor(indicatorColor);
			// The circle diameter is half the glyph height; widthAdd is assigned here rather than
			// added, so later width calculations use only this diameter.
			widthAdd = AppMain.getGlyphHeight(getFontSize()) / 2;
			AppMain.fillArcAt(g, x + 1,
					y + (getHeight() - widthAdd) / 2, widthAdd,
					widthAdd, 0, 360);
			x += widthAdd + 2;
		}

		// y2 is the inner height. With a canvas attached, y1 becomes the distance from the text
		// top to the bottom of the visible canvas area, e.g. scrollOffset 0, canvas height 200, yA
		// 190 gives 10. The clip takes the smaller of the two.
		y2 = y1 = getHeight() - 1 * 2;

		int yA = y + 1;
		if (canvas != null)
			y1 = ((GameCanvas) canvas).scrollOffset + canvas.getHeight() - yA;

		AppMain.setClipAt(g, x + 1, yA, getWidth() - widthAdd - 1 * 2, y2 > y1 ? y1 : y2);
		applyTextColor(g);
		
		if (wrapped) {
			for (int i = 0; i < lines.size(); i++) {
				AppMain.drawText(g, lines.elementAt(i).toString(), x + 2
						+ 1, i * lineHeight + 1 + y + 1, 0, getFontSize());
						if (underlined) {
							// setColor(255) is pure blue in RGB.
							g.setColor(255);
							// The underline sits one pixel lower on every line except the last.
							AppMain.drawLineAt(g, x + 2 + 1, i
									* lineHeight + (i == lines.size() - 1 ? 0 : 1)
									+ y + 1 + AppMain.getGlyphHeight(getFontSize()) - 1, x + 2
									+ AppMain.measureText(
											lines.elementAt(i).toString(), getFontSize()) + 1,
											i * lineHeight + (i == lines.size() - 1 ? 0 : 1) + y + 1
											+ AppMain.getGlyphHeight(getFontSize()) - 1);
						}
						// Sets the same clip again before the next line is drawn.
						AppMain.setClipAt(g, x + 1, yA, getWidth() - widthAdd - 1 * 2, y2 > y1 ? y1 : y2);
			}
		} else if (alignment == 0) {
			AppMain.drawText(g, text, x + 2 + 1, y + 1,
					0, getFontSize());
					if (underlined) {
						g.setColor(255);
						AppMain.drawLineAt(g, x + 2 + 1, y + 1
								+ AppMain.getGlyphHeight(getFontSize()) - 1, x
								+ AppMain.measureText(text, getFontSize()) + 2 + 1, y + 1
								+ AppMain.getGlyphHeight(getFontSize()) - 1);
					}
					} else if (alignment == 2) {
						// Anchor value 2 is used with x at the right inner edge of the content
						// area.
						AppMain.drawText(g, text, x + (getWidth() - widthAdd) - 1,
								y + 1, 2, getFontSize());
					} else if (alignment == 1) {
						// Text wider than the space is drawn from the left edge instead of
						// centred, so its start stays visible.
						if (AppMain.measureText(text, getFontSize()) > getWidth()
								- widthAdd) {
							AppMain.drawText(g, text, x + 2 + 1, y + 1,
									0, getFontSize());
						} else {
							AppMain.drawText(g, text, x + (getWidth() - widthAdd) / 2, y + 1,
									1, getFontSize());
						}
					}
		super.paint(g);
	}

	/**
	 * @return текст метки
	 */
	public String getText() {
		return text;
	}

	/**
	 * Задает текст метки.
	 * 
	 * @param text
	 *            новый текст
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Factory for a centred label (alignment 1) with fixed background and text colours and square
	 * corners.
	 */
	public static RichLabel createLabel(String aText) {
		RichLabel result = new RichLabel(aText, 0, 0, (byte) 1);
		result.backgroundColor = 0x408CC8;
		result.textColor = 0x000000;
		result.roundCorners = false;
		return result;
	}
	public void setWrapped(boolean aWrapped) {
		wrapped = aWrapped;

		if (wrapped) {
			lines.removeAllElements();
			wrappedLines.removeAllElements();

			// Determine line height.
			switch (fontSize) {
			// Unknown font sizes fall back to the default glyph height.
			case 2:
				lineHeight = AppMain.mediumGlyphH;
				break;
			case 3:
				lineHeight = AppMain.largeGlyphH;
				break;
			case 4:
				lineHeight = AppMain.extraGlyphH;
				break;
			default:
				lineHeight = AppMain.defaultGlyphH;
				break;
			}

			// "Разжигаем" строку. По пробелам разбиваем на отдельные
			// слова. Получаем вектор "слов".
			int lastFound = 0;
			String actualString = this.text;

			// Empty text leaves lines cleared and returns before setHeight, so the previous height
			// remains.
			if (actualString.length() < 1)
				return;

			int foundPos = -1;

			// Splits at single spaces; runs of spaces give empty pieces, which addSegments drops.
			while ((foundPos = actualString.indexOf(" ", lastFound)) != -1) {

				addSegments(actualString.substring(lastFound, foundPos));

				lastFound = foundPos + 1;
			}

			addSegments(actualString.substring(lastFound));

			if (wrappedLines.size() < 1)
				return;

			boolean credit = false;
			boolean lastElement = false;

			int spaceWidth = AppMain.measureText(" ", getFontSize());

			int lastStart = 0;
			int actualIndex = 0;
			String temp = "";
			int stringLength = 0;

			// A leading "<->" is stripped so the first paragraph gets no indent; otherwise five
			// spaces are prepended as an indent. The same rule applies after each "<br>".
			if (wrappedLines.elementAt(0).toString().startsWith("<->"))
				wrappedLines.setElementAt(wrappedLines.elementAt(0)
						.toString().substring(3), 0);
						else
							wrappedLines.setElementAt("     "
									+ wrappedLines.elementAt(0).toString(), 0);

			for (int i = 0; i < wrappedLines.size(); i++) {

				credit = false;
				lastElement = false;

				if (i == wrappedLines.size() - 1)
					lastElement = true;

				// A "<br>" token closes the current line with words lastStart..i-1; the marker
				// itself is not output.
				if (wrappedLines.elementAt(i).toString().equals("<br>")) {
					for (int j = lastStart; j < i; j++) {
						temp += wrappedLines.elementAt(j).toString() + " ";
					}
					lines.addElement(temp);
					if (!lastElement) {
						if (wrappedLines.elementAt(i + 1).toString()
								.startsWith("<->"))
							wrappedLines.setElementAt(wrappedLines
									.elementAt(i + 1).toString()
									.substring(3), i + 1);
									else
										wrappedLines.setElementAt("     "
												+ wrappedLines.elementAt(i + 1)
												.toString(), i + 1);
					}
					stringLength = 0;
					temp = "";
					lastStart = i + 1;
					continue;
				} else {

					actualIndex = AppMain.measureText(wrappedLines.elementAt(i)
							.toString(), getFontSize());

					// The width limit is 218 - 2*(absX + 3), e.g. 212 at absX 0. credit means the
					// word does not fit and the current line must be emitted. The first word of a
					// line is accepted even if too wide, because stringLength is 0.
					if ((((stringLength + spaceWidth + actualIndex)) >= (218 - 1 * 2
							* (getAbsoluteX() + 2 + 1)))
							&& (stringLength != 0))
						credit = true;
					else if (stringLength == 0)
						stringLength += actualIndex;
					else
						stringLength += spaceWidth + actualIndex;

					if (credit) {
						// Padding happens only when the line is longer than half of (215 - absX -
						// 3), e.g. 106 at absX 0, and holds more than one word.
						if ((stringLength > ((215 - getAbsoluteX()
								- 2 - 1) / 2))
								&& (i - lastStart != 1)) {
							// Растягиваем строку по ширине дополнительными пробелами
							int spaces = (215 - getAbsoluteX() - 2 - 1 - stringLength)
									/ spaceWidth;
							int insSpaces = spaces / (i - lastStart - 1);
							int rest = spaces - insSpaces * (i - lastStart - 1);
							insSpaces += 1;

							for (int j = lastStart; j < i; j++) {
								
								temp += wrappedLines.elementAt(j).toString();
								
								if (j == i - 1)
									break;
								
								for (int k = 0; k < insSpaces; k++) {
									temp += " ";
								}
								
								if (rest != 0) {
									temp += " ";
									--rest;
								}
							}
						} else {
							for (int j = lastStart; j < i; j++) {
								temp += wrappedLines.elementAt(j).toString()
										+ " ";
							}
						}

						lines.addElement(temp);

						// The word that did not fit starts the new line.
						stringLength = AppMain.measureText(wrappedLines.elementAt(i)
								.toString(), getFontSize());
						temp = "";
						lastStart = i;

						// When the final word overflowed, clearing credit lets the block below
						// emit it as its own line.
						if (lastElement)
							credit = false;
					}

					if (lastElement && !credit) {

						for (int j = lastStart; j <= i; j++) {
							temp += wrappedLines.elementAt(j).toString()
									+ " ";
						}

						lines.addElement(temp);
					}
				}
			}

			setHeight(lines.size() * lineHeight + 2);
		}
	}

	/**
	 * Splits a space-free token at each "<br>", adding the marker as a separate token. For
	 * example, "ab<br>cd" gives "ab", "<br>", "cd". A token ending in "<br>" also appends an empty
	 * word.
	 */
	public void addSegments(String actualString) {

		if (actualString.length() != 0) {

			if (actualString.equals("<br>")) {
				wrappedLines.addElement(actualString);
			} else {
				int foundPos = -1;
				int lastFound = 0;
				
				while ((foundPos = actualString.indexOf("<br>", lastFound)) != -1) {
					if (actualString.substring(lastFound, foundPos).length() != 0) {
						wrappedLines.addElement(actualString.substring(
								lastFound, foundPos));
								actualString = actualString.substring(foundPos);
					} else {
						wrappedLines.addElement(actualString.substring(
								lastFound, foundPos + 4));
								actualString = actualString.substring(foundPos + 4);
					}
					// actualString is cut after every match, so the search restarts at 0.
					lastFound = 0;
				}
				wrappedLines.addElement(actualString);
			}
		}
	}

	public void computeHeight() {
		if (wrapped) {
			setHeight(lines.size() * lineHeight + 2);
		} else
			super.computeHeight();
	}

}
