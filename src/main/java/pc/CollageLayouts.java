/*
 * Holds one shared, ordered list of collage layouts, built on the first getLayouts call and
 * returned as the same list object after that. populateLayouts appends 25 layouts with ids 10 to
 * 13, 20 to 25 and 31 to 45, and indexOfLayout maps an id to its position in that order. Both
 * public methods synchronize on the class, so concurrent first calls build the list once.
 */
package pc;

import java.util.ArrayList;

public abstract class CollageLayouts
{
	/**
	 * Null until getLayouts runs; populateLayouts appends to it, so it must be assigned first.
	 */
	private static ArrayList layouts;

	/**
	 * Reuses local defaults across layouts: headerPercent stays 0, hasBorder true and fitToBounds
	 * false unless a call passes a literal instead. Appending order fixes each layout's index.
	 */
	private static void populateLayouts()
	{
		float aspectRatio;
		
		float headerPercent = 0.0f;
		int rows;
		int columns;
		boolean hasBorder = true;
		
		int spacing = 0;
		boolean fitToBounds = false;

		// 1 x 2
		aspectRatio = 0.5f;
		columns = 1;
		rows = 2;
		// One column and two rows, so the cells stack vertically, each half the height.
		CollageLayout layout12 = new CollageLayout(10, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, fitToBounds);
		layouts.add(layout12);
		
		// 2 x 1
		aspectRatio = 1.0f;
		columns = 2;
		rows = 1;
		// Two columns in one row, so the cells sit side by side.
		CollageLayout layout21 = new CollageLayout(11, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, fitToBounds);
		layouts.add(layout21);

		// 2 x 1
		aspectRatio = 2.0f;
		columns = 2;
		rows = 1;
		// Same grid as layout 11, differing in aspect ratio 2 and fitToBounds true.
		CollageLayout layout21fb = new CollageLayout(12, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, true);
		layouts.add(layout21fb);


		// 1 x 2
		aspectRatio = 1.0f;
		columns = 1;
		rows = 2;
		CollageLayout layout211 = new CollageLayout(13, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, fitToBounds);
		layouts.add(layout211);

		
		// 1 x 3
		aspectRatio = 2.0f/3f;
        columns = 1;
        rows = 3;
		CollageLayout layout13header3 = new CollageLayout(20, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, fitToBounds);
		layouts.add(layout13header3);
		
		// 1 x 3
		spacing = 25;
		aspectRatio = 1.0f;
        columns = 1;
        rows = 3;
		// Uses the spacing of 25 set just above, and passes false for the border and true for
		// fitToBounds as literals.
		CollageLayout layout13 = new CollageLayout(21, aspectRatio, columns, rows, headerPercent, false, spacing, true);
		layouts.add(layout13);

		// 1 x 2 join right
		aspectRatio = 1f;
        // Resets spacing to 0; without this every later layout would inherit 25.
        spacing = 0;
		// Each join layout produces three cells; the join type decides which one spans the full
		// height or width.
		CollageLayout layoutjoinright = new CollageLayout(22, aspectRatio, CollageLayout.JoinType.RIGHT_JOIN, true, spacing, true);
		layouts.add(layoutjoinright);
		
		// 1 x 2 join bottom
		aspectRatio = 1f;
        spacing = 0;
		CollageLayout layoutjoinbottom = new CollageLayout(23, aspectRatio, CollageLayout.JoinType.BOTTOM_JOIN, true, spacing, true);
		layouts.add(layoutjoinbottom);
		
		// 1 x 2 join top
		aspectRatio = 1f;
        spacing = 0;
		CollageLayout layoutjointop = new CollageLayout(24, aspectRatio, CollageLayout.JoinType.TOP_JOIN, true, spacing, true);
		layouts.add(layoutjointop);
		
		// 1 x 2 join left
		aspectRatio = 1f;
        spacing = 0;
		// Unlike the other three join layouts, fitToBounds is false here.
		CollageLayout layoutjoinleft = new CollageLayout(25, aspectRatio, CollageLayout.JoinType.LEFT_JOIN, true, spacing, false);
		layouts.add(layoutjoinleft);


		// 2 x 2
		aspectRatio = 1f;
		columns = 2;
		rows = 2;
		CollageLayout layout22 = new CollageLayout(31, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, fitToBounds);
		layouts.add(layout22);

		// one tall cell on the left, three cells on the right
		aspectRatio = 1f;
        // Each FractionRect holds fractions of the canvas that layoutArrayRects multiplies by
        // width and height, so on a 300 px side 1/3 becomes 100 px; this layout has four cells.
        ArrayList fractionRects = new ArrayList();
        fractionRects.add(new FractionRect(0, 0.5f, 0, 1));
        fractionRects.add(new FractionRect(0.5f, 1, 0, 1f/3f));
        fractionRects.add(new FractionRect(0.5f, 1, 1f/3f, 2f/3f));
        fractionRects.add(new FractionRect(0.5f, 1, 2f/3f, 1));

        CollageLayout layoutSpecial1 = new CollageLayout(32, aspectRatio, fractionRects, hasBorder, spacing, fitToBounds);
		layouts.add(layoutSpecial1);

        // three cells on the left, one tall cell on the right
        aspectRatio = 1f;
        fractionRects = new ArrayList();
        fractionRects.add(new FractionRect(0, 0.5f, 0, 1f/3f));
        fractionRects.add(new FractionRect(0, 0.5f, 1f/3f, 2f/3f));
        fractionRects.add(new FractionRect(0, 0.5f, 2f/3f, 1));

        fractionRects.add(new FractionRect(0.5f, 1.0f, 0, 1));

        CollageLayout layoutSpecial2 = new CollageLayout(33, aspectRatio, fractionRects, hasBorder, spacing, fitToBounds);
        layouts.add(layoutSpecial2);

        // three cells on the left, two on the right
        aspectRatio = 1f;
        fractionRects = new ArrayList();
        fractionRects.add(new FractionRect(0, 0.5f, 0, 1f/3f));
        fractionRects.add(new FractionRect(0, 0.5f, 1f/3f, 2f/3f));
        fractionRects.add(new FractionRect(0, 0.5f, 2f/3f, 1));

        fractionRects.add(new FractionRect(0.5f, 1.0f, 0, 1/2f));

        fractionRects.add(new FractionRect(0.5f, 1.0f, 1/2f, 1));

        // Five cells; the cell count of a fractional layout is the number of entries added.
        CollageLayout layoutSpecial3 = new CollageLayout(34, aspectRatio, fractionRects, hasBorder, spacing, fitToBounds);
        layouts.add(layoutSpecial3);

        // two cells on the left, three on the right
        aspectRatio = 1f;
        fractionRects = new ArrayList();
        fractionRects.add(new FractionRect(0, 0.5f, 0, 0.5f));
        fractionRects.add(new FractionRect(0, 0.5f, 0.5f, 1));

        fractionRects.add(new FractionRect(0.5f, 1.0f, 0, 1f/3f));
        fractionRects.add(new FractionRect(0.5f, 1.0f, 1f/3f, 2f/3f));
        fractionRects.add(new FractionRect(0.5f, 1.0f, 2f/3f, 1));

        CollageLayout layoutSpecial4 = new CollageLayout(35, aspectRatio, fractionRects, hasBorder, spacing, fitToBounds);
        layouts.add(layoutSpecial4);


		// 2 x 3
		aspectRatio = 1f;
		columns = 2;
		rows = 3;
		// Two columns and three rows give six cells, filled column by column.
		CollageLayout layout32 = new CollageLayout(36, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, true);
		layouts.add(layout32);

		// 3 x 2
		aspectRatio = 1f;
		columns = 3;
		rows = 2;
		CollageLayout layout32fb = new CollageLayout(37, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, true);
		layouts.add(layout32fb);

		// 2 x 3
		aspectRatio = 2f/3f;
		columns = 2;
		rows = 3;
		// Same grid as layout 36 but with aspect 2/3 and fitToBounds false.
		CollageLayout layout32v = new CollageLayout(38, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, false);
		layouts.add(layout32v);

		// 3 x 3 grid with merged cells
		aspectRatio = 1;
		// Seven cells taken from a 3 by 3 grid, where some entries span two thirds of a side.
		fractionRects = new ArrayList();
        fractionRects.add(new FractionRect(0, 2/3f, 0, 1/3f));
		fractionRects.add(new FractionRect(2/3f, 1, 0, 1/3f));

		fractionRects.add(new FractionRect(0, 1/3f, 1/3f, 2/3f));
		fractionRects.add(new FractionRect(1/3f, 2/3f, 1/3f, 2/3f));
		fractionRects.add(new FractionRect(2/3f, 1, 1/3f, 2/3f));

		fractionRects.add(new FractionRect(0, 1/3f, 2/3f, 1));
		fractionRects.add(new FractionRect(1/3f, 1, 2/3f, 1));

		CollageLayout layout32fr = new CollageLayout(39, aspectRatio, fractionRects, hasBorder, spacing, true);
		layouts.add(layout32fr);

		// 3 x 3 grid with merged cells
		aspectRatio = 1f;
		fractionRects = new ArrayList();
		fractionRects.add(new FractionRect(0, 1/3f, 0, 1/3f));
		fractionRects.add(new FractionRect(1/3f, 1, 0, 1/3f));
		fractionRects.add(new FractionRect(0, 1/3f, 1/3f, 2/3f));
		fractionRects.add(new FractionRect(1/3f, 2/3f, 1/3f, 2/3f));
		fractionRects.add(new FractionRect(2/3f, 1, 1/3f, 2/3f));
		fractionRects.add(new FractionRect(0, 2/3f, 2/3f, 1));
		fractionRects.add(new FractionRect(2/3f, 1, 2/3f, 1));

		CollageLayout layout33fr = new CollageLayout(40, aspectRatio, fractionRects, hasBorder, spacing, true);
		layouts.add(layout33fr);

		// 1 big + 6 small
		aspectRatio = 1;
		fractionRects = new ArrayList();
		// Seven entries mixing halves, quarters and thirds.
		fractionRects.add(new FractionRect(0, 1, 0, 1/2f));

		fractionRects.add(new FractionRect(0, 1/3f, 1/2f, 3/4f));
		fractionRects.add(new FractionRect(1/3f, 2/3f, 1/2f, 3/4f));
		fractionRects.add(new FractionRect(2/3f, 1f, 1/2f, 3/4f));

		fractionRects.add(new FractionRect(0, 1/3f, 3/4f, 1));
		fractionRects.add(new FractionRect(1/3f, 2/3f, 3/4f, 1));
		fractionRects.add(new FractionRect(2/3f, 1, 3/4f, 1));


		CollageLayout layout35fr = new CollageLayout(41, aspectRatio, fractionRects, hasBorder, spacing, true);
		layouts.add(layout35fr);

		// 6 small + 1 big
		aspectRatio = 1;
		fractionRects = new ArrayList();
		fractionRects.add(new FractionRect(0, 1/3f, 0, 1/4f));
		fractionRects.add(new FractionRect(1/3f, 2/3f, 0, 1/4f));
		fractionRects.add(new FractionRect(2/3f, 1, 0, 1/4f));

		fractionRects.add(new FractionRect(0, 1/3f, 1/4f, 2/4f));
		fractionRects.add(new FractionRect(1/3f, 2/3f, 1/4f, 2/4f));
		fractionRects.add(new FractionRect(2/3f, 1, 1/4f, 2/4f));

		fractionRects.add(new FractionRect(0, 1, 1/2f, 1));


		// fitToBounds is false here, while layout 41 uses true.
		CollageLayout layout36fr = new CollageLayout(42, aspectRatio, fractionRects, hasBorder, spacing, false);
		layouts.add(layout36fr);

		// 2 x 4
		aspectRatio = 1f;
		columns = 2;
		rows = 4;
		CollageLayout layout24 = new CollageLayout(43, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, true);
		layouts.add(layout24);

		// 4 x 2
		aspectRatio = 1f;
		columns = 4;
		rows = 2;
		CollageLayout layout42 = new CollageLayout(44, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, true);
		layouts.add(layout42);

		// 3 x 3
		aspectRatio = 1f;
		columns = 3;
		rows = 3;
		// Nine equal cells, the largest count of any layout in the list.
		CollageLayout layout33 = new CollageLayout(45, aspectRatio, columns, rows, headerPercent, hasBorder, spacing, true);
		layouts.add(layout33);

	}

	/**
	 * Lazily creates and fills the list, then returns the shared list itself, so a caller that
	 * adds or removes entries changes it for every later caller and for indexOfLayout.
	 */
	public synchronized static ArrayList getLayouts()
	{
		if (layouts == null)
		{
			// If populateLayouts threw partway, the non-null partial list would stay and never be
			// refilled.
			layouts = new ArrayList();
			populateLayouts();
		}
		return layouts;
	}

	public synchronized static int indexOfLayout(int id)
	{
		// Called for its side effect of building the list; the class lock is reentrant, so calling
		// the synchronized getLayouts from here does not block.
		getLayouts();
		// Linear scan in list order; ids are distinct, so the first match is the only one, and -1
		// means the id is not in the list.
		for (int j = 0; j < layouts.size(); j++)
		{
			CollageLayout layout = (CollageLayout) layouts.get(j);
			int lid = layout.getLayoutId();

			if (id == lid)
				return j;
		}

		return -1;
	}

}
