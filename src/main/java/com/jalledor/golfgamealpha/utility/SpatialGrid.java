package com.jalledor.golfgamealpha.utility;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/*
 *   Generic spatial grid data structure
 *     Any geometry can be induced to be intersected with
 *     Cells don't overflow - but that's an implementation detail,
 *       this is a utility structure
 *     
 */


public class SpatialGrid
{
	/**
	 * Indexed as cells[column][row], that is [x][y].
	 */
	private Cell[][] cells;
	private RectF bounds;
	
	private double cellWidth, cellHeight;
	
	private int rows, cols;
	
	public static interface GridMember
	{
		public RectF getFootprint();
	}
	
	public static class Cell
	{
		public List<GridMember> members;
		
		public Cell()
		{
			members = new ArrayList<GridMember>();
		}
		
		public void add(GridMember member)
		{
			members.add(member);
		}
		
		public void clear()
		{
			members.clear();
		}
	}
	
	
	public SpatialGrid(RectF bounds, int rows, int cols)
	{
		this.rows = rows;
		this.cols = cols;
		
		this.bounds = bounds;
		
		// Dimensions of a single cell
		this.cellWidth  = bounds.width()  / (double)cols;
		// rows and cols must be positive for the cell size to be finite.
		this.cellHeight = bounds.height() / (double)rows;
		
		this.init();
	}
	
	// PRE: getNewCell() set!!!
	public void init()
	{
		// Replaces every cell, dropping all members. The constructor calls this, so an overriding
		// getNewCell runs before subclass fields are initialised.
		cells = new Cell[cols][]; // Initialize columns
		
		for(int i = 0; i < cols; i++)
		{
			cells[i] = new Cell[rows];
			for(int j = 0; j < rows; j++)
			{
				cells[i][j] = getNewCell();
			}
		}
	}
	
	public void clear()
	{
		for(int i = 0; i < cols; i++)
		{
			for(int j = 0; j < rows; j++)
			{
				cells[i][j].clear();
			}
		}
	}
	
	public Cell getNewCell()
	{
		return new Cell();
	}
	
	// Returns null iff the margin is surpassed in any direction
	public Cell getIntersecter(float x, float y)
	{
		int i,j;
		
		// Check that a hit is valid
		i = (int)Math.floor((x - bounds.left) / cellWidth);
		if(i < 0 || i >= cols)
		{
			return null;
		}
		j = (int)Math.floor((y - bounds.top) / cellHeight);
		if(j < 0 || j >= rows)
		{
			return null;
		}
		
		return cells[i][j];
	}
	public Cell getIntersecter(PointF point)
	{
		return getIntersecter(point.x, point.y);
	}
	
	public Cell getIntersecter(Point point)
	{
		int i,j;
		
		// Check that a hit is valid
		i = (int)Math.floor((point.x - bounds.left) / cellWidth);
		if(i < 0 || i >= cols)
		{
			return null;
		}
		j = (int)Math.floor((point.y - bounds.top) / cellHeight);
		if(j < 0 || j >= rows)
		{
			return null;
		}
		
		return cells[i][j];
	}
	
	public List<Cell> getIntersecters(RectF rect)
	{
		List<Cell> retList = new ArrayList<Cell>();
		
		int startCol, endCol;
		int startRow, endRow;

		// The range is inclusive, so an edge lying exactly on a cell boundary also takes the next
		// cell. Example: cellWidth 10, left 0 and right 20 give columns 0 to 2. A rect wholly
		// beyond the grid on any side returns an empty list.
		startCol = (int)((rect.left - bounds.left) / cellWidth);
		if(startCol >= cols)
		{
			return retList;
		}

		endCol = (int)Math.floor((rect.right - bounds.left) / cellWidth);
		if(endCol < 0)
		{
			return retList;
		}
	
		startRow = (int)((rect.top - bounds.top) / cellHeight);
		if(startRow >= rows)
		{
			return retList;
		}

		endRow = (int)Math.floor((rect.bottom - bounds.top) / cellHeight);
		if(endRow < 0)
		{
			return retList;
		}
		
		// Clamp the range to the grid
		
		int iStart = Math.max(startCol, 0);
		int jStart = Math.max(startRow, 0);
		
		int iEnd = Math.min(endCol,   cols-1);
		int jEnd = Math.min(endRow,   rows-1);
		
		int i, j;
		for(i = iStart; i <= iEnd; i++)
		{
			for(j = jStart; j <= jEnd; j++)
			{
				retList.add(cells[i][j]);
			}
		}
		
		return retList;
	}
	
	// Always OK to use the geometry's footprint to add it... therefore no need for points
	public void add(GridMember member)
	{
		// A member spanning several cells is stored in each of them. One wholly outside is not
		// stored, and adding the same member twice stores it twice.
		for(Cell cell: getIntersecters(member.getFootprint()))
		{
			cell.add(member);
		}
	}
}
