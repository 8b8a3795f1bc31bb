/*
 * Table widget that draws a header row of columnTitles and a grid of cells read from static
 * GameCanvas arrays chosen by mode. It moves a selected cell with the arrow keys and scrolls via
 * firstRow/firstColumn. paint first calls refreshData to resize to the current GameCanvas counts,
 * then draws column by column and records visibleRows, which isRowVisible and getScrollFlags use
 * on the next key press. setSelectedRow writes the selection back into a GameCanvas field for
 * several modes, so both sides share that state. setDimensions must run before painting, because
 * it allocates columnTitles and columnWidths.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TableView extends Widget {

	/*Methods
	public int getRowCount() - Возвращает количество строк в таблице
	public int getColumnCount() - Возвращает количество столбцов таблицы
	public int getSelectedRow() - Возвращает номер выделенной строки
	public void setSelectedRow(int row) - задает значение выделенной строки
	public int getSelectedColumn() - возвращает номер выделенной колонки
	public void setSelectedColumn(int column) - устанавливает выделенную колонку
	public void setDimensions(int rowCount, int colCount, int selRow) - 
		Устанавливает размеры таблицы (rowCount - количество строк, colCount - количество колонок)
		А также значение выделенной строки
	public boolean handleKeyPressed(int action, int keyCode) - Переопределяем обработчик событий, для корректной 
		обработки нажатий
	public void paint(Graphics g) - Функция-рендерер всей таблицы
	 ***/

	public int mode = 0;
	private int selectedRow = -1;
	private int selectedColumn;
	public String[] columnTitles;
	public int columnWidths[];

	private int rowCount = 0;
	private int columnCount = 0;
	private int firstRow = 0;
	private int firstColumn = 0;
	/**
	 * Set in setDimensions to glyph height + 3; each drawn row, including the header, advances by
	 * this.
	 */
	private int rowHeight = 0;
	/**
	 * Written at the end of paint: header plus fully fitting data rows. It stays 0 until the first
	 * paint.
	 */
	private int visibleRows;
	// 1 - таблица активна и обрабатывает навигацию
	private int tableState = 1;
	
	/**
	 * Percentage strings, one per column, kept so limitWidth can reapply them.
	 */
	public String[]	widthSpecs = null;

	/*
	 * Функции получения и установки основных свойств таблицы
	 */

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getSelectedRow() {
		return selectedRow;
	}

	public void setSelectedRow(int value) {
		// Out-of-range values are ignored, so the selection and the GameCanvas fields keep their
		// previous values.
		if ((value < 0) || (value >= rowCount))
			return;

		selectedRow = value;
		switch (mode) {
		case 1:
			// Mode 1 maps the display row through itemOrder to an item id and marks it both
			// selected and active.
			GameCanvas.selectedItemId = GameCanvas.itemIds[GameCanvas.itemOrder[selectedRow]];
			GameCanvas.activeItemId = GameCanvas.selectedItemId;
			break;
		case 3:
		case 8:
			GameCanvas.selectedPosition = selectedRow;
			break;
		case 5:
		case 9:
			GameCanvas.selectedOrder = selectedRow;
			break;
		case 7:
		case 10:
			GameCanvas.selectedClosedDeal = selectedRow;
			break;
		case 14:
			GameCanvas.selectedParam = selectedRow;
			break;
		case 15:
			GameCanvas.selectedAlert = selectedRow;
			break;
		}
	}

	public int getSelectedColumn() {
		return selectedColumn;
	}

	public void setSelectedColumn(int value) {
		selectedColumn = value;
	}

	/**
	 * Splits wid - 3 equally; column 0 takes the rounding remainder. Example: wid 100 with 3
	 * columns gives 97/3 = 32, so columns 1 and 2 get 32 and column 0 gets 97 - 64 = 33.
	 */
	private void distributeColumnWidths(int wid) {
		int defaultWidth = 0;
		if (columnCount > 0)
			defaultWidth = (wid - 2 - 1) / columnCount;

		for (int i = columnCount - 1; i > 0; --i) {
			columnWidths[i] = defaultWidth;
		}

		if (columnCount > 0) {
			columnWidths[0] = wid - 2 - 1 - (defaultWidth * (columnCount - 1));
		}
	}

	public void setWidthSpecs(String[] specs) {
		applyWidthSpecs(specs, getWidth() - 2 - 1);
	}

	/**
	 * Null specs, a length other than columnCount, or a non-positive width leave the widths
	 * unchanged. Each spec is parsed as a percentage of wid. If the total reaches exactly 100 at
	 * the last column, that column takes the rounding remainder: wid 97 with 33,33,34 gives 32,
	 * 32, 33. A spec of 0 makes a zero-width column, which left/right navigation skips.
	 */
	public void applyWidthSpecs(String[] specs, int wid) {
		if ((specs == null) || (specs.length != columnCount) || (wid <= 0))
			return;

		widthSpecs = specs;

		int accumPercent = 0;
		int accumWidth = 0;
		int specValue;

		for (int i = 0; i < columnCount; ++i) {
			specValue = GameCanvas.parseNumber(widthSpecs[i], 0);
			accumPercent += specValue;
			
			if ((i == (columnCount - 1)) && (accumPercent == 100)) {
				columnWidths[i] = wid < accumWidth ? 0 : wid - accumWidth;
			} else {
				columnWidths[i] = wid * specValue / 100;
				accumWidth += columnWidths[i];
			}
		}
	}

	public void setDimensions(int rows, int cols, int selRow) {
		if (rows < 0)
			rows = 0;

		// Titles and widths are reallocated only when the column count changes, so they survive
		// row-only changes.
		boolean columnsChanged = columnCount != cols;
		rowCount = rows;
		columnCount = cols;

		if (columnsChanged) {
			columnTitles = new String[cols];

			computeWidth();

			columnWidths = new int[columnCount];
			distributeColumnWidths(getWidth());

			firstColumn = 0;
		}

		setSelectedRow(selRow);
		// If the requested row was rejected, the first row is selected instead.
		if ((rowCount > 0)
				&& ((getSelectedRow() < 0) || (getSelectedRow() >= rowCount))) {
			setSelectedRow(rows > 0 ? 0 : -2);
		}

		if ((getSelectedColumn() < 0) || (getSelectedColumn() >= columnCount)) {
			setSelectedColumn(cols > 0 ? 0 : -2);
		}

		rowHeight = AppMain.getGlyphHeight(getFontSize()) + 2 * 1 + 1;
	}

	public TableView(int aX, int aY, int rows, int cols) {
		setX(aX);
		setY(aY);
		setDimensions(rows, cols, -1);

		firstRow = 0;
		firstColumn = 0;

		focusable = true;
	}

	/**
	 * UP and DOWN move one row and scroll one row when the new row is off-screen and the matching
	 * scroll bit allows it. LEFT and RIGHT jump over zero-width columns. Every handled arrow key
	 * repaints and returns true.
	 */
	public boolean handleKeyPressed(int action, int keyCode) {
		if (tableState != 1)
			return super.handleKeyPressed(action, keyCode);

		int selRow = getSelectedRow();
		int selCol = getSelectedColumn();

		if (action == Canvas.DOWN) {
			if ((selRow + 1 < rowCount) && (rowCount > 0))
				setSelectedRow(++selRow);

			if (!isRowVisible(selRow) && ((getScrollFlags() & 2) > 0))
				++firstRow;

			AppMain.repaintScreen();
			return true;
		} else if (action == Canvas.UP) {
			if (selRow > 0)
				setSelectedRow(--selRow);

			if (!isRowVisible(selRow) && ((getScrollFlags() & 1) > 0))
				--firstRow;

			AppMain.repaintScreen();
			return true;
		} else if (action == Canvas.RIGHT) {
			// With no non-zero column to the right, the selection stays put.
			int i = ++selCol;

			while ((i < columnCount) && (columnWidths[i] == 0))
				++i;

			if ((i < columnCount) && (columnCount > 0)) {
				setSelectedColumn(i);
				selCol = i;
			}
			
			while ((firstColumn < selCol) && !isColumnVisible(selCol)
					&& ((getScrollFlags() & 8) > 0))
				++firstColumn;

			AppMain.repaintScreen();
			return true;
		} else if (action == Canvas.LEFT) {
			int i = --selCol;

			while ((i >= 0) && (columnWidths[i] == 0))
				--i;

			if (i >= 0) {
				setSelectedColumn(i);
				selCol = i;
			}

			// isColumnVisible is false while selCol < firstColumn, so this scrolls left until the
			// column is in view. Bit 4 is set only while firstColumn > 0, so the loop stops at 0.
			while (!isColumnVisible(selCol)
					&& ((getScrollFlags() & 4) > 0)
					&& (firstColumn >= 0))
				--firstColumn;

			AppMain.repaintScreen();
			return true;
		} else
			return super.handleKeyPressed(action, keyCode);
	}

	/**
	 * Header plus all data rows, plus 2.
	 */
	public int getContentHeight() {
		return rowHeight * (rowCount + 1) + 2 * 1;
	}

	public void setMode(byte aMode) {
		mode = aMode;
		// Mode 1 resets the item filter and reloads the items, which reconfigures the table to 4
		// columns.
		if (mode == 1) {
			GameCanvas.setItemFilter(0);
			loadRecords();
		}
	}

	private void updateSelection(int rows, int cols, int selRow,
			boolean withTotalRow) {
		// A total row is added only when there are at least 2 data rows; e.g. 3 positions give 4
		// rows.
		if (withTotalRow && (rows > 1))
			++rows;

		// cols takes effect only together with a change in row count.
		if ((getRowCount() != rows) && (rows >= 0))
			setDimensions(rows, cols, selRow);

		if (getSelectedRow() != selRow)
			setSelectedRow(selRow);
	}

	private void refreshData() {
		// Each listed mode pairs a GameCanvas count and selection with a fixed column count. Modes
		// not listed keep the dimensions set elsewhere.
		switch (mode) {
		case 3:
		case 8:
			updateSelection(GameCanvas.positionCount,
					(mode == 8 ? 4 : 16), GameCanvas.selectedPosition, true);
			break;
		case 5:
		case 9:
			updateSelection(GameCanvas.orderCount,
					(mode == 5 ? 6 + 8 : 4), GameCanvas.selectedOrder,
					true);
			break;
		case 7:
		case 10:
			updateSelection(GameCanvas.closedDealCount,
					(mode == 7 ? 6 + 8 : 4), GameCanvas.selectedClosedDeal,
					false);
			break;
		case 11:
			updateSelection(GameCanvas.tickCount, 20 + 1 + 1 + 1,
					-1, false );
			break;
		case 12:
			updateSelection(GameCanvas.operationCount,
					11 + 1, -1, true);
			break;
		case 13:
			updateSelection(
					GameCanvas.extendedSummary ? 13 : 12, 1 + 1, -1, false);
			break;
		case 14:
			updateSelection(GameCanvas.paramCount,
					1 + 1, GameCanvas.selectedParam, false);
			break;
		case 15:
			updateSelection(GameCanvas.alertInstrs == null ? 0
					: GameCanvas.alertInstrs.length, 4, GameCanvas.selectedAlert, false);
			break;
		}
	}

	public void paint(Graphics g) {
		/* При каждом вызове рисования таблицы проверяем текущий режим 
		 * mode (метод refreshData())
		 */
		refreshData();
		
		byte[] byteStrings = null;
		byte[][] byteStringArray = null;
		short[] indices = null;

		// Determine mode.
		switch (mode) {
		// Modes 2, 4, 6 and 13 hold one byte array per column; mode 14 uses the single byteStrings
		// array; the other modes hold one per row.
		case 2:
			byteStringArray = GameCanvas.quoteNames;
			indices = GameCanvas.quoteCells;
			break;
		case 3:
			byteStringArray = GameCanvas.positionNames;
			indices = GameCanvas.positionCells;
			break;
		case 4:
			byteStringArray = GameCanvas.marginNames;
			indices = GameCanvas.marginCells;
			break;
		case 5:
			byteStringArray = GameCanvas.orderNames;
			indices = GameCanvas.orderCells;
			break;
		case 6:
			byteStringArray = GameCanvas.settingNames;
			indices = GameCanvas.settingCells;
			break;
		case 7:
			byteStringArray = GameCanvas.closedDealNames;
			indices = GameCanvas.closedDealCells;
			break;
		case 8:
			byteStringArray = GameCanvas.positionNames;
			indices = GameCanvas.positionShortCells;
			break;
		case 9:
			byteStringArray = GameCanvas.orderNames;
			indices = GameCanvas.orderShortCells;
			break;
		case 10:
			byteStringArray = GameCanvas.closedDealNames;
			indices = GameCanvas.closedDealShortCells;
			break;
		case 11:
			byteStringArray = GameCanvas.tickNames;
			indices = GameCanvas.tickCells;
			break;
		case 12:
			byteStringArray = GameCanvas.operationNames;
			indices = GameCanvas.operationCells;
			break;
		case 13:
			byteStringArray = GameCanvas.summaryNames;
			
			if (GameCanvas.summaryCells != null) {
				// A copy keeps summaryCells itself untouched. In short mode, indices 5..16 take
				// summaryCells[i+1] and 17..23 take [i+2], so entries 5 and 18 are skipped.
				indices = new short[GameCanvas.summaryCells.length];
				System.arraycopy(GameCanvas.summaryCells, 0, indices, 0,	indices.length);
				
				// В сокращенном режиме пропускаем часть ячеек
				if (!GameCanvas.extendedSummary) {
					int j = 1;
					for (int i = 5; i < 24; ++i) {
						if (i == 17)
							++j;
						indices[i] = GameCanvas.summaryCells[i + j];
					}
				}
			}
			
			break;
		case 14:
			byteStrings = GameCanvas.paramData;
			indices = GameCanvas.paramCells;
			break;
		}
		
		final int x = getAbsoluteX();
		final int y = getAbsoluteY();
		int y2 = y + getClampedHeight() - 1;
		int x2 = x + getWidth() - 1;
		
		// Ограничиваем таблицу шириной экрана
		if (x2 > 217)
			x2 = 217;
		
		// The header band ends one row down, but never below the table bottom.
		int headerLen = y + rowHeight + 1;

		if (headerLen > y2)
			headerLen = y2 + 1;

		g.setColor(0xB6DFFF);
		AppMain.fillRectAt(g, x, y, x2 - x + 1, headerLen - y);
		g.setColor(0x89AED8);
		AppMain.fillRectAt(g, x, headerLen, x2 - x + 1, y2 - headerLen + 1);

		// Resets the clip before per-cell clipping begins.
		AppMain.setClipAt(g, 0, 0, 218, 153);
		g.setColor(0x5868A8);

		int cellWidth, cellHeight;
		int maxVisibleRows = 0;
		int i = firstColumn;
		int j = x + 1;
		int k, l;

		// Outer loop over columns, inner loop over rows. l = 0 is the header, and l = 1 maps to
		// firstRow.
		while ((i < columnCount) && (j <= x2)) {
			k = y + 1;
			l = 0;

			while (l <= rowCount) {
				int row = firstRow + l - 1;
				
				if ((k > y2) || (row >= rowCount))
					break;
			
				// The last column or row that crosses x2 or y2 is cut to the remaining space.
				if (j + columnWidths[i] > x2)
					cellWidth = x2 - j + 1;
				else
					cellWidth = columnWidths[i] + 1;

				if (k + rowHeight > y2) {
					cellHeight = y2 - k + 1;
				} else {
					cellHeight = rowHeight + 1;

					// Counts, in the first drawn column, the last l that fits fully. If l = 0..5
					// fit, visibleRows becomes 6 and isRowVisible covers 5 data rows.
					if (i == firstColumn)
						maxVisibleRows = l;
				}

				final boolean selected = (getSelectedRow() == row)
						&& (getSelectedColumn() == i);

				AppMain.setClipAt(g, j, k, cellWidth, cellHeight);

				// Подсветка ячеек по состоянию записей
            	try {
            		int color = 0;
					if (mode == 1 && l > 0) {
						// Mode 1 shades the bid and ask columns by trend level, 2 or 1.
						if ((i == 2) || (i == 3)) {
							byte index = GameCanvas.itemOrder[row];
							color = 0;

							if(i == 2) {
								/*
								 * 2 уровень
								 */
								if (GameCanvas.itemBidTrends[index] == 2) {
									color = 0xD4BFDB;
								}
								/*
								 * 1 уровень
								 */
								else if (GameCanvas.itemBidTrends[index] == 1) {
									color = 0x97E1DB;									
								}							
							}

							else {
								/*
								 * 2 уровень
								 */
								if (GameCanvas.itemAskTrends[index] == 2) {
									color = 0xD4BFDB;
								}
								/*
								 * 1 уровень
								 */
								else if (GameCanvas.itemAskTrends[index] == 1) {
									color = 0x97E1DB;
								}								
							}

							if (color != 0) {
								g.setColor(color);
								AppMain.fillRectAt(g, j + 1, k + 1, columnWidths[i] - 1, rowHeight - 1);
							}
						}
					}
					if (((mode == 3) || (mode == 8)) && (l > 0) && (row < GameCanvas.positionCount)) {
						if (((GameCanvas.positionFlags[row] & 0x1) != 0)) {
							g.setColor(0xD4BFDB);
							AppMain.fillRectAt(g, j + 1,  k + 1,	columnWidths[i] - 1, rowHeight - 1); 
						}
					}
					if (((mode == 7) || (mode == 10)) 
						&& (l > 0) && (row < GameCanvas.closedDealCount)) {
						// Closed deals are shaded when flag bit 0x8 is clear.
						if (((GameCanvas.closedDealFlags[row] & 0x8) == 0)) {
							g.setColor(0xD4BFDB);
							AppMain.fillRectAt(g, j + 1,  k + 1,	columnWidths[i] - 1, rowHeight - 1); 
						}
					}
					if (mode == 14 && l > 0) {
						// The byte just before each row's first paramCells offset decides the
						// shading.
						if(GameCanvas.paramData[GameCanvas.paramCells[2 * row]-1] == 1) {
							g.setColor(0xD4BFDB);
							AppMain.fillRectAt(g, j + 1,  k + 1,	columnWidths[i] - 1, rowHeight - 1); 
						}
					}
				} catch (Exception e) {
				}

				// The selected cell gets a darker border plus a second inner rectangle.
				if (selected) {
					g.setColor(0x224296);
				} else {
					g.setColor(0x5868A8);
				}
				
				AppMain.drawRectAt(g, j, k, columnWidths[i],
						rowHeight);

				if (selected) {
					AppMain.drawRectAt(g, j + 1, k + 1,
							columnWidths[i] - 2, rowHeight - 2);
				}

				g.setColor(0x5868A8);

				// Text is drawn only when more than 1 pixel remains after the 3 pixels of padding.
				if ((cellHeight - 1 - 1 - 1) > 1) {
					if (l == 0) {
						// The title is centred when it fits, otherwise left-aligned from the cell
						// edge.
						if (cellWidth > AppMain.measureText(columnTitles[i], getFontSize())) {
							AppMain.drawText(g, columnTitles[i],
									j + cellWidth / 2, k + 1 + 1 + 1,
									1, getFontSize());
						} else {
							AppMain.drawText(g, columnTitles[i], j + 1 + 1,
									k + 1 + 1 + 1, 0, getFontSize());
						}
					} else if ((mode == 15) || (mode == 1)) {
						AppMain.drawText(g, getCellText(row, i),
								j + 1 + 1, k + 1 + 1 + 1,
								0, getFontSize());
					} else if ((mode == 2) || (mode == 4) || (mode == 6) || (mode == 13)) {
						// Column-major lookup, indices[row + col*rowCount]; the other branches use
						// row-major row*colCount + col.
						if (byteStringArray != null)
							AppMain.drawBytesText(
									g,
									byteStringArray[i],
									indices[row + i * getRowCount()], j + 1 + 1,
									k + 1 + 1 + 1, 0, getFontSize());
					} else if (mode == 14) {
						if (byteStrings != null)
							AppMain.drawBytesText(g, byteStrings, indices[row 
									* getColumnCount() + i], j + 1 + 1,
									k + 1 + 1 + 1, 0, getFontSize());
					} else if (byteStringArray != null) {
						AppMain
								.drawBytesText(g, byteStringArray[row], indices[row 
										* getColumnCount() + i], j + 1 + 1,
										k + 1 + 1 + 1, 0, getFontSize());
					}
				}

				l++;
				k = k + rowHeight;

			}

			i++;
			// Advances by the full column width, even after a clipped last column.
			j += columnWidths[i - 1];
		}

		visibleRows = maxVisibleRows + 1;
		super.paint(g);
	}

	public void computeHeight() {
		if (canvas == null) {
			super.computeHeight();
		} else {
			// Fills the canvas height below y, minus the soft key bar and 1 pixel.
			GameCanvas gc = (GameCanvas) canvas;
			int softKeysHeight = gc.softKeyBar != null ? gc.softKeyBar.getHeight() : 0;

			setHeight(gc.getHeight() - softKeysHeight - y - 1);
		}
	}

	/**
	 * Recomputes the column widths for the new maximum width.
	 */
	public void limitWidth(int maxWidth) {
		super.limitWidth(maxWidth);

		if (widthSpecs != null) {
			applyWidthSpecs(widthSpecs, maxWidth);
		} else {
			distributeColumnWidths(maxWidth);
		}
	}

	public boolean isRowVisible(int i) {
		// The header is excluded, so visibleRows - 1 data rows count as visible.
		return (i >= firstRow) && (i < firstRow + (visibleRows - 1));
	}

	public boolean isColumnVisible(int i) {
		// The column counts as visible when the widths from firstColumn through i fit within the
		// width minus 3.
		int accumWidth = 0;

		for (int j = firstColumn; (j <= i) && (j < columnCount); ++j)
			accumWidth += columnWidths[j];

		return (i >= firstColumn) && ((accumWidth <= (getWidth() - 2 - 1)));
	}

	/**
	 * Returns a bit mask rather than a width, based on the selection: 1 for a row above, 2 for a
	 * row below, 4 for a column to the left, 8 for a column to the right.
	 */
	public int getScrollbarWidth() {
		int result = 0;

		if ((tableState == 1) && (rowCount > 0) && (columnCount > 0)) {
			final int selRow = getSelectedRow();
			final int selCol = getSelectedColumn();

			if (selRow + 1 < rowCount)
				result |= 2;
			if (selRow > 0)
				result |= 1;
			if (selCol > 0)
				result |= 4;
			if (selCol + 1 < columnCount)
				result |= 8;
		}

		return result;
	}

	public int getTotalWidth() {
		int result = 2;
		for (int i = 0; i < columnCount; ++i)
			result += columnWidths[i];
		return result;
	}

	public int getScrollFlags() {
		// Same bit meanings as getScrollbarWidth, but based on the viewport. Bit 8 is set when the
		// columns from firstColumn onward are wider than the widget.
		int result = 0;

		if (tableState == 1) {
			if (firstRow + (visibleRows - 1) < rowCount)
				result |= 2;
			if (firstRow > 0)
				result |= 1;
			if (firstColumn > 0)
				result |= 4;

			int accumWidth = 0;
			for (int i = firstColumn; i < columnCount; ++i)
				accumWidth += columnWidths[i];

			if (accumWidth > getWidth())
				result |= 8;
		}
		
		return result;
	}

	/**
	 * Builds text for modes 1 and 15 only; any other case returns an empty string.
	 */
	private String getCellText(int row, int col) {
		if (mode == 1)
			return getItemText(row, col);
		else if ((mode == 15) && (GameCanvas.alertInstrs != null)){
			// Mode 15 columns are instrument name, level, direction and window mode.
			if (row < GameCanvas.alertInstrs.length){
				switch (col){
				case 0: return GameCanvas.itemNames[GameCanvas.itemIndexOf(GameCanvas.alertInstrs[row])];
				case 1: return GameCanvas.formatValue(GameCanvas.alertLevels[row]);
				case 2: return GameCanvas.alertDirections[row] == 0 ? "Выше" : "Ниже";
				case 3: if (GameCanvas.alertWindowModes[row] == 0)
							return "Без окна";
						else if (GameCanvas.alertWindowModes[row] == 1)
							return "Сделки";
					    else
					    	return "График";
				default:
					break;				
				}
			}
		}
		return "";
	}

	/*
	 * Возвращает текст ячейки списка элементов
	 */ 
	private String getItemText(int row, int col) {
		// itemOrder maps the display row to the index used in all the item arrays.
		byte itemIndex = GameCanvas.itemOrder[row];

		// 1-ая колонка - название
		if (col == 0)
			return GameCanvas.itemNames[itemIndex];
		
		else if (col == 1)
			return GameCanvas.itemTimes[itemIndex];
		
		else if (col == 2)
			return GameCanvas.itemBids[itemIndex];

		else if (col == 3)
			return GameCanvas.itemAsks[itemIndex];

		return "";
	}
	
	/*
	 * Функция загрузки записей в таблицу
	 */
	private void loadRecords() {
		GameCanvas.loadItems();
		// Selects row 0 after loading.
		setDimensions(GameCanvas.itemCount, 4, 0);
	}
}
