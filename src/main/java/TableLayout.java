/**
 * Derives running offsets from the lengths of GameScreen.levelTable and levelTable2, most
 * constants adding to the one before, so lengthening either table raises listExtent and the chain
 * leading to it. With L entries in levelTable, headerHeight is 18 + 15L.
 */
interface TableLayout {
    int dataRowCount = 15 * GameScreen.levelTable.length;
    int headerHeight = 18 + dataRowCount;
    int headerRow = headerHeight + 4;
    int footerRow = headerRow + 4;
    int firstColumn = footerRow + 4;
    int columnWidth = GameScreen.levelTable.length * 15;
    int tableWidth = firstColumn + columnWidth;
    int tableHeight = GameScreen.levelTable2.length * 4 * 20;
    int tableX = tableWidth + tableHeight;
    int tableY = GameScreen.levelTable2.length * 20;
    int cellCount = tableX + tableY;
    int cellSize = cellCount + 1;
    int rowCount = GameScreen.levelTable2.length;
    int listItems = cellSize + rowCount;
    int listEnd = listItems + 1;
    int listBottom = listEnd + 1;
    int listHeight = listBottom + 60;
    int listExtent = listHeight + 40;

}
