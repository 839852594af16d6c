/*
 * Turns a layout description into a list of RectF cells for a canvas of a given width and height.
 * The constructor used picks the mode: a uniform grid with an optional top header, a fixed three-
 * or four-cell arrangement chosen by JoinType, or a list of fractional rectangles scaled to the
 * canvas. computeRects dispatches on that mode and is rerun by getVisibleRects and
 * getHeaderAndExcludedRects, which split its cells by excludedIndices. Aspect ratio, border,
 * spacing and fit flags are only stored and returned.
 */
package pc;

import android.graphics.RectF;

import java.util.ArrayList;

public class CollageLayout
{
	/**
	 * NONE, the field default, selects the columns-by-rows grid; the fractional-rect constructor
	 * sets ARRAY_RECT.
	 */
	public static enum JoinType { NONE, BOTTOM_JOIN, TOP_JOIN, LEFT_JOIN, RIGHT_JOIN, BOTTOM_JOIN_TOP_TEXT, TOP_JOIN_TOP_TEXT, LEFT_JOIN_TOP_TEXT, RIGHT_JOIN_TOP_TEXT, ARRAY_RECT };
	private int layoutId = -1;
	/**
	 * A percentage of the canvas height, 0 to 100, reserved above the grid; only the NONE grid and
	 * headerRect read it.
	 */
	private float headerPercent = 0.0f;
	private float aspectRatio = 1;
	private int columns = -1;
	private int rows = -1;
	private JoinType join = JoinType.NONE;
	private boolean hasBorder;
	private int spacing;
	/**
	 * Cell indices, in computeRects order, left out of getVisibleRects and returned by
	 * getHeaderAndExcludedRects; null means none.
	 */
	private int[] excludedIndices = null;
	private boolean fitToBounds;
	
	private boolean hasHeader = false;

    private boolean joinEnabled = false;
    private boolean topTextEnabled = false;
    /**
     * Fractional cells from the third constructor, read only by layoutArrayRects; the list passed
     * in is stored by reference, so later changes to it alter this layout.
     */
    private ArrayList rects = null;

    /**
     * Grid mode: join stays NONE, so computeRects lays out columns times rows cells below a header
     * of headerPercent percent.
     */
    public CollageLayout(int layoutId, float aspectRatio, int columns, int rows, float headerPercent, boolean hasBorder, int spacing, boolean fitToBounds) {
        this.layoutId = layoutId;
        this.aspectRatio = aspectRatio;
        this.columns = columns;
        this.rows = rows;
        this.headerPercent = headerPercent;
        this.hasBorder = hasBorder;
        this.spacing = spacing;
        this.fitToBounds = fitToBounds;

        if (headerPercent > 0f)
            hasHeader = true;
        else
            hasHeader = false;
    }

    /**
     * Fixed-arrangement mode: columns and rows stay -1 and the header is zero, as the join layouts
     * span the full height.
     */
    public CollageLayout(int layoutId, float aspectRatio, JoinType join, boolean hasBorder, int spacing, boolean fitToBounds) {
        this.layoutId = layoutId;
        this.aspectRatio = aspectRatio;
        this.join = join;
        this.headerPercent = 0.0f;
        this.hasBorder = hasBorder;
        this.spacing = spacing;
        this.fitToBounds = fitToBounds;

        hasHeader = false;
    }

	/**
	 * Fractional mode: the cell count equals the size of fractionalRects, each entry cast to
	 * FractionRect when rects are computed.
	 */
	public CollageLayout(int layoutId, float aspectRatio, ArrayList fractionalRects, boolean hasBorder, int spacing, boolean fitToBounds) {
        this.layoutId = layoutId;
        this.join = JoinType.ARRAY_RECT;
        this.aspectRatio = aspectRatio;
        this.headerPercent = 0.0f;
        this.hasBorder = hasBorder;
        this.spacing = spacing;
        this.fitToBounds = fitToBounds;
        hasHeader = false;

        rects = fractionalRects;
    }

	
	public int getSpacing() {
		return spacing;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	public boolean isFitToBounds() {
		return fitToBounds;
	}

	public boolean hasBorderFlag() {
		return hasBorder;
	}

	/**
	 * Two halves on top, one full-width cell below, in that order; at 200 by 100 this gives
	 * (0,0,100,50), (100,0,200,50) and (0,50,200,100).
	 */
	private ArrayList layoutBottomJoin(float width, float height) {

        ArrayList rects = new ArrayList();
        float middleY = 0.5f * height;
        float middleX = width / 2.0f;

        RectF rect1 = new RectF(0.0f, 0.0f, middleX, middleY);
        RectF rect2 = new RectF(middleX, 0.0f, width, middleY);
        RectF rect3 = new RectF(0.0f, middleY, width, height);
        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);

        return rects;
    }

    /**
     * The full-width cell comes first on top, then the left and right halves below.
     */
    private ArrayList layoutTopJoin(float width, float height) {
        ArrayList rects = new ArrayList();
        float middleY = 0.5f * height;
        float middleX = width / 2.0f;

        RectF rect1 = new RectF(0.0f, 0.0f, width, middleY);
        RectF rect2 = new RectF(0.0f, middleY, middleX, height);
        RectF rect3 = new RectF(middleX, middleY, width, height);
        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);

        return rects;
    }

    /**
     * The tall left cell comes first, then the top and bottom halves of the right column.
     */
    private ArrayList layoutLeftJoin(float width, float height) {
        ArrayList rects = new ArrayList();
        float middleY = 0.5f * height;
        float middleX = width / 2.0f;

        RectF rect1 = new RectF(0.0f, 0.0f, middleX, height);
        RectF rect2 = new RectF(middleX, 0.0f, width, middleY);
        RectF rect3 = new RectF(middleX, middleY, width, height);
        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);

        return rects;
    }

    /**
     * The tall right cell is index 0 here, followed by the upper then lower left cells, so cell
     * index does not follow screen position.
     */
    private ArrayList layoutRightJoin(float width, float height) {
        ArrayList rects = new ArrayList();
        float middleY = 0.5f * height;
        float middleX = width / 2.0f;

        RectF rect1 = new RectF(middleX, 0.0f, width, height);
        RectF rect2 = new RectF(0.0f, 0.0f, middleX, middleY);
        RectF rect3 = new RectF(0.0f, middleY, middleX, height);
        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);

        return rects;
    }

    /**
     * Adds a full-width text strip as index 0; the remaining 77% of the height is split at its
     * midpoint.
     */
    private ArrayList layoutBottomJoinTopText(float width, float height) {

        ArrayList rects = new ArrayList();
        float topTextToHeight = 0.23f;
        // With height 1000, topTextY is 230 and middleY is 385 + 230 = 615, halfway between 230
        // and 1000.
        float topTextY = topTextToHeight * height;

        // middle of the area below the top text
        float middleY = 0.385f * height + topTextY;

        float middleX = width / 2.0f;

        RectF rect1 = new RectF(0.0f, 0.0f, width, topTextY);
        RectF rect2 = new RectF(0.0f, topTextY, middleX, middleY);
        RectF rect3 = new RectF(middleX, topTextY, width, middleY);
        RectF rect4 = new RectF(0.0f, middleY, width, height);

        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);
        rects.add(rect4);

        return rects;
    }

    private ArrayList layoutTopJoinTopText(float width, float height) {

        ArrayList rects = new ArrayList();
        float topTextToHeight = 0.23f;
        float topTextY = topTextToHeight * height;

        // middle of the area below the top text
        float middleY = 0.385f * height + topTextY;

        float middleX = width / 2.0f;

        RectF rect1 = new RectF(0.0f, 0.0f, width, topTextY);
        RectF rect2 = new RectF(0.0f, topTextY, width, middleY);
        RectF rect3 = new RectF(0.0f, middleY, middleX, height);
        RectF rect4 = new RectF(middleX, middleY, width, height);

        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);
        rects.add(rect4);

        return rects;
    }

    private ArrayList layoutLeftJoinTopText(float width, float height) {

        ArrayList rects = new ArrayList();
        float topTextToHeight = 0.23f;
        float topTextY = topTextToHeight * height;

        // middle of the area below the top text
        float middleY = 0.385f * height + topTextY;

        float middleX = width / 2.0f;

        RectF rect1 = new RectF(0.0f, 0.0f, width, topTextY);
        RectF rect2 = new RectF(0.0f, topTextY, middleX, height);
        RectF rect3 = new RectF(middleX, topTextY, width, middleY);
        RectF rect4 = new RectF(middleX, middleY, width, height);

        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);
        rects.add(rect4);

        return rects;
    }

    /**
     * After the strip comes the tall right cell, then the upper and lower left cells, unlike the
     * left variant's order.
     */
    private ArrayList layoutRightJoinTopText(float width, float height) {

        ArrayList rects = new ArrayList();
        float topTextToHeight = 0.23f;
        float topTextY = topTextToHeight * height;

        // middle of the area below the top text
        float middleY = 0.385f * height + topTextY;

        float middleX = width / 2.0f;

        RectF rect1 = new RectF(0.0f, 0.0f, width, topTextY);
        RectF rect2 = new RectF(middleX, topTextY, width, height);
        RectF rect3 = new RectF(0.0f, topTextY, middleX, middleY);
        RectF rect4 = new RectF(0.0f, middleY, middleX, height);


        rects.add(rect1);
        rects.add(rect2);
        rects.add(rect3);
        rects.add(rect4);

        return rects;
    }

    /**
     * Multiplies each FractionRect's left and right by width and top and bottom by height; at 300
     * by 300, a fraction of 1/3 maps to 100 pixels. An empty list yields no cells.
     */
    private ArrayList layoutArrayRects(float width, float height) {

        ArrayList allRects = new ArrayList();

        for (int i = 0; i < rects.size(); i++) {
            FractionRect cell = (FractionRect) rects.get(i);

            float cellLeft = cell.left * width;
            float cellRight = cell.right * width;
            float cellTop = cell.top * height;
            float cellBottom = cell.bottom * height;

            RectF cellRect = new RectF(cellLeft, cellTop, cellRight, cellBottom);
            allRects.add(cellRect);
        }

        return allRects;
    }
	

    public ArrayList computeRects(float width, float height) {

        float headerY;
        float headerHeight;

        float scrapBookHeight; //The height of the scrapbook portion of the collage
        // headerPercent is a percentage: 10 on a 500 px canvas gives a 50 px header and a 450 px
        // grid area. The join and array modes ignore these values.
        headerHeight = (headerPercent * height) / 100.0f;
        headerY = 0.0f;

        scrapBookHeight = height - headerHeight;

        ArrayList rects = null;


        // Cells are added column by column: with 2 columns, 3 rows and a 200 by 300 canvas, index
        // 0 is (0,0,100,100), index 1 is (0,100,100,200), and index 3 starts the second column at
        // x 100.
        if (join == JoinType.NONE) {
            rects = new ArrayList();
            // A zero column or row count gives an infinite cell size but no loop passes, so the
            // list comes back empty.
            float cellWidth = width / ((float) columns);
            float cellHeight = scrapBookHeight / ((float) rows);

            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    RectF cellRect = new RectF(cellWidth * i, headerY + headerHeight + cellHeight * j, cellWidth * (i + 1), headerY + headerHeight + cellHeight * (j + 1));
                    rects.add(cellRect);
                }
            }
        }

        else if (join == JoinType.BOTTOM_JOIN)
            rects = layoutBottomJoin(width, height);

        else if (join == JoinType.TOP_JOIN)
            rects = layoutTopJoin(width, height);

        else if (join == JoinType.LEFT_JOIN)
            rects = layoutLeftJoin(width, height);

        else if (join == JoinType.RIGHT_JOIN)
            rects = layoutRightJoin(width, height);

        else if (join == JoinType.BOTTOM_JOIN_TOP_TEXT)
            rects = layoutBottomJoinTopText(width, height);

        else if (join == JoinType.TOP_JOIN_TOP_TEXT)
            rects = layoutTopJoinTopText(width, height);

        else if (join == JoinType.LEFT_JOIN_TOP_TEXT)
            rects = layoutLeftJoinTopText(width, height);

        else if (join == JoinType.RIGHT_JOIN_TOP_TEXT)
            rects = layoutRightJoinTopText(width, height);

        else if (join == JoinType.ARRAY_RECT) {
            rects = layoutArrayRects(width, height);
        }



        // Null is returned only when join is null, since every JoinType value has a branch.
        return rects;
    }

	/**
	 * Recomputes all cells and keeps those whose index is not excluded, preserving computeRects
	 * order.
	 */
	public ArrayList getVisibleRects(float width, float height) {
		ArrayList visibles = new ArrayList();
		
		ArrayList allRects = computeRects(width, height);
		for (int i=0; i<allRects.size(); i++) {
			if (isExcluded(i))
				continue;
			
			RectF rect = (RectF) allRects.get(i);
			visibles.add(rect);
		}
		
		return visibles;
	}
	

	/**
	 * The header rectangle, when headerPercent is positive, comes first, followed by the excluded
	 * cells in index order; with neither, the list is empty.
	 */
	public ArrayList getHeaderAndExcludedRects(float width, float height) {
		ArrayList rects = new ArrayList();
		
		RectF headerRect = headerRect(width, height);
		if (headerRect!=null) {
			rects.add(headerRect);
		}

		if (excludedIndices != null) {
			ArrayList allRects = computeRects(width, height);
			for (int i=0; i<allRects.size(); i++) {
				if (!isExcluded(i)) 
					continue;
				RectF rect = (RectF) allRects.get(i);
				rects.add(rect);
			}
		}
		
		return rects;
	}
	
	/**
	 * Linear scan of excludedIndices; duplicates in it have no extra effect.
	 */
	private boolean isExcluded(int i) {
		if (excludedIndices!=null) {
			for (int j=0; j<excludedIndices.length; j++) {
				if (excludedIndices[j]==i)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when headerPercent is zero or negative; otherwise spans the full width and the
	 * same height computeRects reserves.
	 */
	private RectF headerRect(float width, float height) {
		RectF headerRect = null;
    	if (headerPercent>0) {
			headerRect  = new RectF(0, 0, width, (headerPercent*height)/100f);
    	} 
    	return headerRect;
	}

	
	
}
